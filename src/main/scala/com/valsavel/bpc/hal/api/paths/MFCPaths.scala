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
   * One fixed instance per Position, so callers can share them instead of building new ones.
   */
  val Left  = MFCPaths(Position.Left)
  val Right = MFCPaths(Position.Right)

  /**
   * Typed paths for one gas line. The value type of each path must match what the element holds.
   */
  case class Channel(basePath: Path) {
    val HardwareAvailable   = TypedPath[Symbol](basePath/ChildReference(MFCElements.HardwareAvailableElement), Availability.ValueType)
    val GasSupplyAvailable  = TypedPath[Symbol](basePath/ChildReference(MFCElements.GasSupplyAvailableElement), Availability.ValueType)
    val FlowRange           = TypedPath[Symbol](basePath/ChildReference(MFCElements.FlowRangeElement), MfcFlowRange.ValueType)
    // symbol lists are qualified because the vals Cmd and State shadow them here
    val Cmd                 = TypedPath[Symbol](basePath/ChildReference(FunctionSubElements.CmdElement), com.renvaro.controller.common.informationmodel.symbollists.Cmd.ValueType)
    val State               = TypedPath[Symbol](basePath/ChildReference(FunctionSubElements.StateElement), com.renvaro.controller.common.informationmodel.symbollists.State.ValueType)
    val SP                  = TypedPath[Double](basePath/ChildReference(FunctionSubElements.SPElement), ValueType.DoubleValueType)
    val PV                  = TypedPath[Double](basePath/ChildReference(FunctionSubElements.PVElement), ValueType.DoubleValueType)
    val VPVTot              = TypedPath[Double](basePath/ChildReference(MFCElements.VPVTotElement), ValueType.DoubleValueType)
    val XCorr               = TypedPath[Double](basePath/ChildReference(MFCElements.XCorrElement), ValueType.DoubleValueType)
    val XCorrMode           = TypedPath[Symbol](basePath/ChildReference(MFCElements.XCorrModeElement), Mode.ValueType)
  }

  case class Mixer(basePath: Path) {
    /**
     * Plain untyped paths that act as parents for the typed SP and PV paths below.
     */
    val flowPath  = basePath/ChildReference(MFCElements.FlowElement)
    val xo2Path   = basePath/ChildReference(MFCElements.XO2Element)
    val xco2Path  = basePath/ChildReference(MFCElements.XCO2Element)
    val xn2Path   = basePath/ChildReference(MFCElements.XN2Element)

    val MixerType = TypedPath[Symbol](basePath/ChildReference(MFCElements.TypeElement), MfcMixer.ValueType)
    val GasInput  = TypedPath[Symbol](basePath/ChildReference(MFCElements.GasInputElement), MfcSwVlv.ValueType)
    /**
     * Mixer also declares Cmd and State vals, so the symbol lists need full qualification here as
     * well.
     */
    val Cmd       = TypedPath[Symbol](basePath/ChildReference(FunctionSubElements.CmdElement), com.renvaro.controller.common.informationmodel.symbollists.Cmd.ValueType)
    val State     = TypedPath[Symbol](basePath/ChildReference(FunctionSubElements.StateElement), com.renvaro.controller.common.informationmodel.symbollists.State.ValueType)
    val TCycle    = TypedPath[Duration](basePath/ChildReference(MFCElements.TCycleElement), ValueType.DurationValueType)
    /**
     * Flow and gas-fraction values sit one level deeper than basePath, under their own element,
     * each with SP and PV children.
     */
    val FSP       = TypedPath[Double](flowPath/ChildReference(FunctionSubElements.SPElement), ValueType.DoubleValueType)
    val FPV       = TypedPath[Double](flowPath/ChildReference(FunctionSubElements.PVElement), ValueType.DoubleValueType)
    val XO2SP     = TypedPath[Double](xo2Path/ChildReference(FunctionSubElements.SPElement), ValueType.DoubleValueType)
    val XO2PV     = TypedPath[Double](xo2Path/ChildReference(FunctionSubElements.PVElement), ValueType.DoubleValueType)
    val XCO2SP    = TypedPath[Double](xco2Path/ChildReference(FunctionSubElements.SPElement), ValueType.DoubleValueType)
    val XCO2PV    = TypedPath[Double](xco2Path/ChildReference(FunctionSubElements.PVElement), ValueType.DoubleValueType)
    /**
     * N2 gets a PV path only; there is no XN2SP.
     */
    val XN2PV     = TypedPath[Double](xn2Path/ChildReference(FunctionSubElements.PVElement), ValueType.DoubleValueType)
  }

  case class Mfc(basePath: Path) {
    /**
     * All four gas channels and the mixer live under the Extensions element; only the last element
     * tells them apart.
     */
    val n2    = Channel(basePath/ChildReference(FunctionSubElements.ExtensionsElement)/ChildReference(MFCElements.N2Element))
    val air   = Channel(basePath/ChildReference(FunctionSubElements.ExtensionsElement)/ChildReference(MFCElements.AirElement))
    val o2    = Channel(basePath/ChildReference(FunctionSubElements.ExtensionsElement)/ChildReference(MFCElements.O2Element))
    val co2   = Channel(basePath/ChildReference(FunctionSubElements.ExtensionsElement)/ChildReference(MFCElements.CO2Element))
    val mixer = Mixer(basePath/ChildReference(FunctionSubElements.ExtensionsElement)/ChildReference(MFCElements.MixerElement))
  }
}

case class MFCPaths(position:Position){
  import com.valsavel.bpc.hal.api.paths.MFCPaths._

  /**
   * Resolved once per instance, so every path below shares the realm root. The overlay N2 setpoint
   * is Components/tMFC(position)/Components/Overlay/Extensions/N2/SP under that root.
   */
  val basePath  = BpcDeviceRealm.resolvePath(ChildReference(DeviceElements.ComponentsElement)/ChildReference(ComponentTreeElements.tMFCElement(position)))
  /**
   * Overlay and submerse get the same Mfc layout and differ only in this element, so a change to
   * Mfc affects both.
   */
  val overlay   = Mfc(basePath/ChildReference(DeviceElements.ComponentsElement)/ChildReference(MFCElements.OverlayElement))
  val submerse  = Mfc(basePath/ChildReference(DeviceElements.ComponentsElement)/ChildReference(MFCElements.SubmerseElement))
}
