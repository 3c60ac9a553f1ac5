/*
 * Exposes an SDCard value to the information model as one domain of seven children. Each child
 * pairs an MmcElements pattern with a Monocle lens onto one SDCard field and a calculated value
 * access. The domain takes its children from Children.all.
 */
package com.valsavel.bpc.hal.access.cpu.som.os

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.MmcElements.{Fwrev, Hwrev, Manfid, Name, OEM, Serial}
import com.renvaro.controller.common.informationmodel.patterns.{MmcElements, UnspecificPattern}
import com.renvaro.controller.common.informationmodel.variables.ValueType.{LongValueType, StringValueType}
import com.renvaro.controller.common.informationmodel.variables.{WithoutHistory, VariableValue}
import com.valsavel.bpc.hal.access.ValueAccess
import com.valsavel.bpc.hal.components.cpu.som.OperatingSystem.SDCard
import monocle.macros.GenLens

object SDCardAccess
{
  def domain: Domain[SDCard] = Domain(UnspecificPattern, "SD Card details.", Children.all)

  object Children
  {
    /**
     * The domain receives only the children listed here, so a new child must be added to this Seq
     * as well as defined below.
     */
    def all: Seq[Child[SDCard, _]] = Seq(name, serial, totalSize, hwRev, fwRev, manufId, oem)

    /**
     * Every child uses the same calculated access with WithoutHistory and false. Only the
     * description and the value type differ, and the value type must match the lensed field's
     * type.
     */
    def name: Child[SDCard, VariableValue[String]] = Child(Name, GenLens[SDCard](_.name), ValueAccess.calculated[String]("Name as stored on the sdcard", WithoutHistory, false)(StringValueType))

    def serial: Child[SDCard, VariableValue[String]] = Child(Serial, GenLens[SDCard](_.serial), ValueAccess.calculated[String]("Serial number of sdcard", WithoutHistory, false)(StringValueType))

    /**
     * This is the only Long child, so it takes LongValueType where the others take
     * StringValueType.
     */
    def totalSize: Child[SDCard, VariableValue[Long]] = Child(MmcElements.TotalSize,
      GenLens[SDCard](_.totalSize),
      ValueAccess.calculated[Long]("Total size in bytes", WithoutHistory, false)(LongValueType))

    def hwRev: Child[SDCard, VariableValue[String]] = Child(Hwrev, GenLens[SDCard](_.hwRev), ValueAccess.calculated[String]("Hardware revision number", WithoutHistory, false)(StringValueType))

    def fwRev: Child[SDCard, VariableValue[String]] = Child(Fwrev, GenLens[SDCard](_.fwRev), ValueAccess.calculated[String]("Firmware revision number", WithoutHistory, false)(StringValueType))

    def manufId: Child[SDCard, VariableValue[String]] =
      // The lens reads the manufacturerId field, while the child's pattern is Manfid.
      Child(Manfid, GenLens[SDCard](_.manufacturerId), ValueAccess.calculated[String]("Manufacturer ID", WithoutHistory, false)(StringValueType))

    def oem: Child[SDCard, VariableValue[String]] = Child(OEM, GenLens[SDCard](_.oem), ValueAccess.calculated[String]("OEM identification", WithoutHistory, false)(StringValueType))
  }

}
