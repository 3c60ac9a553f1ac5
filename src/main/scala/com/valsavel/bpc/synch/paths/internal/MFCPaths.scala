/*
 * Builds typed information-model addresses for the mass-flow controller units of a device
 * position. An MFCPaths for a position roots everything at that position's mfcPath and holds two
 * Mfc units, overlay and submerse. Each Mfc holds four gas Channels (N2, air, O2, CO2) and one
 * Mixer, each at its own child element. Every leaf pairs a Path with the value type stored there,
 * so reads and writes can be checked against that type.
 */
package com.valsavel.bpc.synch.paths.internal

import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.hal.api.elements.MFCElements._
import com.valsavel.bpc.hal.api.elements.MFCElements.FlowElement
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._
import com.renvaro.controller.common.informationmodel.symbollists.{Availability, Mode, Cmd => CmdList, State => StateList}
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.valsavel.bpc.symbollists.{MfcSwVlv, MfcMixer, MfcFlowRange}

object MFCPaths {

  /**
   * Left and Right are built once, when the object is first used; because MFCPaths is a case
   * class, instances with the same position compare equal.
   */
  val Left = MFCPaths(Position.Left)
  val Right = MFCPaths(Position.Right)

  /**
   * Each member appends a single element to basePath, so a channel rooted at basePath / N2Element
   * yields, for example, basePath / N2Element / SPElement typed as float.
   */
  case class Channel(basePath : Path)
  {
    val HardwareAvailable = TypedPath(basePath / HardwareAvailableElement)(Availability.ValueType)
    val GasSupplyAvailable = TypedPath(basePath / GasSupplyAvailableElement)(Availability.ValueType)
    val FlowRange = TypedPath(basePath / FlowRangeElement)(MfcFlowRange.ValueType)

    val Cmd = TypedPath(basePath / CmdElement)(CmdList.ValueType)
    val State = TypedPath(basePath / StateElement)(StateList.ValueType)

    val SP = TypedPath(basePath / SPElement)(FloatValueType)
    val PV = TypedPath(basePath / PVElement)(FloatValueType)
    val VPVTot = TypedPath(basePath / InternalMfcElements.VPVtotElement)(FloatValueType)
    val XCorr = TypedPath(basePath / XCorrElement)(FloatValueType)
    val XCorrMode = TypedPath(basePath / XCorrModeElement)(Mode.ValueType)
  }

  case class Mixer(basePath : Path)
  {
    /**
     * These three are bare Paths under ExtensionsElement with no value type, unlike the TypedPath
     * members below.
     */
    val flowPath = basePath / ExtensionsElement / FlowElement
    val xo2Path =  basePath / ExtensionsElement / XO2Element
    val xco2Path =  basePath / ExtensionsElement / XCO2Element

    val MixerType = TypedPath(basePath / TypeElement)(MfcMixer.ValueType)
    val GasInput = TypedPath(basePath / GasInputElement)(MfcSwVlv.ValueType)

    val Cmd = TypedPath(basePath / CmdElement)(CmdList.ValueType)
    val State = TypedPath(basePath / StateElement)(StateList.ValueType)

    val TCycle = TypedPath(basePath / InternalMfcElements.TcycleElement)(FloatValueType)

    val FSP = TypedPath(basePath / InternalMfcElements.FSPElement)(FloatValueType)
    val FPV = TypedPath(basePath / InternalMfcElements.FPVElement)(FloatValueType)
    val XO2SP = TypedPath(basePath / InternalMfcElements.XO2SPElement)(FloatValueType)
    val XO2PV = TypedPath(basePath / InternalMfcElements.XO2PVElement)(FloatValueType)
    val XCO2SP = TypedPath(basePath / InternalMfcElements.XCO2SPElement)(FloatValueType)
    val XCO2PV = TypedPath(basePath / InternalMfcElements.XCO2PVElement)(FloatValueType)
    val XN2PV = TypedPath(basePath / InternalMfcElements.XN2PVElement)(FloatValueType)

  }

  /**
   * The four channels and the mixer each sit under a distinct child element of basePath.
   */
  case class Mfc(basePath: Path)
  {
    val n2 = Channel(basePath / N2Element)
    val air = Channel(basePath / AirElement)
    val o2 = Channel(basePath / O2Element)
    val co2 = Channel(basePath / CO2Element)
    val mixer = Mixer(basePath / MixerElement)
  }
}
case class MFCPaths(position: Position)
{
  val basePath = position.mfcPath
  /**
   * The overlay and submerse units differ only in the numbered element, 1 or 2, under the
   * position's mfcPath.
   */
  val overlay = MFCPaths.Mfc(basePath / BaseElements.numberedElement(1))
  val submerse = MFCPaths.Mfc(basePath / BaseElements.numberedElement(2))
}
