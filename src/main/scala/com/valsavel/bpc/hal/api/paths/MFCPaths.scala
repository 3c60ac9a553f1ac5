/*
 * Builds typed information-model paths for the mass flow controller component at one device
 * position. MFCPaths resolves a base path through BpcDeviceRealm and creates two Mfc trees under
 * it, overlay and submerse. Each Mfc holds four gas Channels and one Mixer under its extensions
 * element. Each TypedPath is built from a path plus the value type it is declared with. All paths
 * are vals computed once at construction, and Left and Right are prebuilt instances for the two
 * positions.
 */
package com.valsavel.bpc.hal.api.paths

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants.{DeviceElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.renvaro.controller.common.informationmodel.symbollists._
import com.renvaro.controller.common.informationmodel.variables.SymbolList.Symbol
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.valsavel.bpc.hal.api.common.elements.ComponentTreeElements
import com.valsavel.bpc.hal.api.elements.MFCElements
import com.valsavel.bpc.realm.{BpcDeviceRealm, Position}
import com.valsavel.bpc.symbollists.{MfcFlowRange, MfcMixer, MfcSwVlv}
import org.joda.time.Duration

object MFCPaths {
  /**
   * These are initialised when the MFCPaths object is first accessed, so the realm lookup for both
   * positions runs at that moment.
   */
  val Left  = MFCPaths(Position.Left)
  val Right = MFCPaths(Position.Right)

  /**
   * Every member is relative to basePath, so one class serves the n2, air, o2 and co2 channels
   * alike.
   */
  case class Channel(basePath: Path) {
    val HardwareAvailable   = TypedPath(basePath/MFCElements.HardwareAvailableElement)(Availability.ValueType)
    val GasSupplyAvailable  = TypedPath(basePath/MFCElements.GasSupplyAvailableElement)(Availability.ValueType)
    val FlowRange           = TypedPath(basePath/MFCElements.FlowRangeElement)(MfcFlowRange.ValueType)
    // symbol lists are qualified because the vals Cmd and State shadow them here
    val Cmd                 = TypedPath(basePath/FunctionSubElements.CmdElement)(com.renvaro.controller.common.informationmodel.symbollists.Cmd.ValueType)
    val State               = TypedPath(basePath/FunctionSubElements.StateElement)(com.renvaro.controller.common.informationmodel.symbollists.State.ValueType)
    val SP                  = TypedPath(basePath/FunctionSubElements.SPElement)(ValueType.DoubleValueType)
    val PV                  = TypedPath(basePath/FunctionSubElements.PVElement)(ValueType.DoubleValueType)
    val VPVTot              = TypedPath(basePath/MFCElements.VPVTotElement)(ValueType.DoubleValueType)
    val XCorr               = TypedPath(basePath/MFCElements.XCorrElement)(ValueType.DoubleValueType)
    val XCorrMode           = TypedPath(basePath/MFCElements.XCorrModeElement)(Mode.ValueType)
  }

  case class Mixer(basePath: Path) {
    /**
     * These are untyped intermediate paths; the typed members below append an SP or PV
     * sub-element, so the flow setpoint is basePath/Flow/SP.
     */
    val flowPath  = basePath/MFCElements.FlowElement
    val xo2Path   = basePath/MFCElements.XO2Element
    val xco2Path  = basePath/MFCElements.XCO2Element
    val xn2Path   = basePath/MFCElements.XN2Element

    val MixerType = TypedPath(basePath/MFCElements.TypeElement)(MfcMixer.ValueType)
    val GasInput  = TypedPath(basePath/MFCElements.GasInputElement)(MfcSwVlv.ValueType)
    val Cmd       = TypedPath(basePath/FunctionSubElements.CmdElement)(com.renvaro.controller.common.informationmodel.symbollists.Cmd.ValueType)
    val State     = TypedPath(basePath/FunctionSubElements.StateElement)(com.renvaro.controller.common.informationmodel.symbollists.State.ValueType)
    /**
     * The cycle time is typed as a duration, unlike the double-valued setpoints and process
     * values.
     */
    val TCycle    = TypedPath(basePath/MFCElements.TCycleElement)(ValueType.DurationValueType)
    val FSP       = TypedPath(flowPath/FunctionSubElements.SPElement)(ValueType.DoubleValueType)
    val FPV       = TypedPath(flowPath/FunctionSubElements.PVElement)(ValueType.DoubleValueType)
    val XO2SP     = TypedPath(xo2Path/FunctionSubElements.SPElement)(ValueType.DoubleValueType)
    val XO2PV     = TypedPath(xo2Path/FunctionSubElements.PVElement)(ValueType.DoubleValueType)
    val XCO2SP    = TypedPath(xco2Path/FunctionSubElements.SPElement)(ValueType.DoubleValueType)
    val XCO2PV    = TypedPath(xco2Path/FunctionSubElements.PVElement)(ValueType.DoubleValueType)
    /**
     * Nitrogen has only a process value here, with no setpoint, unlike O2 and CO2.
     */
    val XN2PV     = TypedPath(xn2Path/FunctionSubElements.PVElement)(ValueType.DoubleValueType)
  }

  /**
   * All five sub-trees sit under the same extensions element of basePath and differ only in the
   * final element.
   */
  case class Mfc(basePath: Path) {
    val n2    = Channel(basePath/FunctionSubElements.ExtensionsElement/MFCElements.N2Element)
    val air   = Channel(basePath/FunctionSubElements.ExtensionsElement/MFCElements.AirElement)
    val o2    = Channel(basePath/FunctionSubElements.ExtensionsElement/MFCElements.O2Element)
    val co2   = Channel(basePath/FunctionSubElements.ExtensionsElement/MFCElements.CO2Element)
    val mixer = Mixer(basePath/FunctionSubElements.ExtensionsElement/MFCElements.MixerElement)
  }
}

case class MFCPaths(position:Position){
  import com.valsavel.bpc.hal.api.paths.MFCPaths._

  /**
   * The base is resolved through the device realm from a position-specific component element.
   * Overlay and submerse then add a second components element beneath it, so that element appears
   * twice in their full paths.
   */
  val basePath  = BpcDeviceRealm.resolvePath(DeviceElements.ComponentsElement/ComponentTreeElements.tMFCElement(position))
  val overlay   = Mfc(basePath/DeviceElements.ComponentsElement/MFCElements.OverlayElement)
  val submerse  = Mfc(basePath/DeviceElements.ComponentsElement/MFCElements.SubmerseElement)
}
