/*
 * Describes one network interface to the information model as a Domain whose two children hold the
 * bytes received and sent since the last update, each as a calculated Long. Children sits at
 * package level, not inside NetworkInterfaceAccess, so domain finds Children.all by name within
 * the same package.
 */
package com.valsavel.bpc.hal.access.cpu.som.os

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.{NetworkInterfaceElemets, UnspecificPattern}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue, WithoutHistory}
import com.valsavel.bpc.hal.access.ValueAccess
import com.valsavel.bpc.hal.components.cpu.som.OperatingSystem.NetworkInterface
import monocle.macros.GenLens

object NetworkInterfaceAccess {

  def domain: Domain[NetworkInterface] = {
    Domain(UnspecificPattern, "Bytes sent/received for this Interface.", Children.all)
  }
}

object Children {

  /**
   * Received comes first, then sent, and this is the order the Domain is given.
   */
  def all: Seq[Child[NetworkInterface, _]] = {
    Seq(
      deltaRX,
      deltaTX
    )
  }

  /**
   * The lens gets and sets deltaRXByte on a NetworkInterface value for the deltaRX element.
   */
  def deltaRX: Child[NetworkInterface, VariableValue[Long]] = {
    Child(NetworkInterfaceElemets.deltaRX, GenLens[NetworkInterface](_.deltaRXByte), ValueAccess.calculated("Bytes received since last update.", WithoutHistory, immediatePersistence = false)(ValueType.LongValueType))
  }

  /**
   * This is the same as deltaRX, but it uses the deltaTX element and the deltaTXByte field.
   */
  def deltaTX: Child[NetworkInterface, VariableValue[Long]] = {
    Child(NetworkInterfaceElemets.deltaTX, GenLens[NetworkInterface](_.deltaTXByte), ValueAccess.calculated("Bytes sent since last update", WithoutHistory, immediatePersistence = false)(ValueType.LongValueType))
  }
}
