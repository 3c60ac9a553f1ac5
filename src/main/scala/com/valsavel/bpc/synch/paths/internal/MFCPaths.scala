package com.valsavel.bpc.synch.paths.internal

import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.hal.api.elements.MFCElements._
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._
import com.renvaro.controller.common.informationmodel.symbollists.{Availability, Mode, Cmd => CmdList, State => StateList}
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.valsavel.bpc.symbollists.{MfcSwVlv, MfcMixer, MfcFlowRange}

object MFCPaths {

  /**
   * These are built once when the object is first used. Code that needs a fixed side should reuse
   * them rather than build new instances.
   */
  val Left = MFCPaths(Position.Left)
  val Right = MFCPaths(Position.Right)

  /**
   * Each member pairs a child path with the value type it must be read or written as. Equality
   * follows basePath alone.
   */
  case class Channel(basePath : Path)
  {
    val HardwareAvailable = TypedPath(basePath / ChildReference(HardwareAvailableElement))(Availability.ValueType)
    val GasSupplyAvailable = TypedPath(basePath / ChildReference(GasSupplyAvailableElement))(Availability.ValueType)
    val FlowRange = TypedPath(basePath / ChildReference(FlowRangeElement))(MfcFlowRange.ValueType)

    val Cmd = TypedPath(basePath / ChildReference(CmdElement))(CmdList.ValueType)
    val State = TypedPath(basePath / ChildReference(StateElement))(StateList.ValueType)

    val SP = TypedPath(basePath / ChildReference(SPElement))(FloatValueType)
    val PV = TypedPath(basePath / ChildReference(PVElement))(FloatValueType)
    val VPVTot = TypedPath(basePath / ChildReference(InternalMfcElements.VPVtotElement))(FloatValueType)
    val XCorr = TypedPath(basePath / ChildReference(XCorrElement))(FloatValueType)
    val XCorrMode = TypedPath(basePath / ChildReference(XCorrModeElement))(Mode.ValueType)
  }

  case class Mixer(basePath : Path)
  {
    /**
     * These three are plain Paths with no value type, used as roots of the Extensions subtree
     * rather than as readable values.
     */
    val flowPath = basePath / ChildReference(ExtensionsElement) / ChildReference(FlowElement)
    val xo2Path =  basePath / ChildReference(ExtensionsElement) / ChildReference(XO2Element)
    val xco2Path =  basePath / ChildReference(ExtensionsElement) / ChildReference(XCO2Element)

    val MixerType = TypedPath(basePath / ChildReference(TypeElement))(MfcMixer.ValueType)
    val GasInput = TypedPath(basePath / ChildReference(GasInputElement))(MfcSwVlv.ValueType)

    val Cmd = TypedPath(basePath / ChildReference(CmdElement))(CmdList.ValueType)
    val State = TypedPath(basePath / ChildReference(StateElement))(StateList.ValueType)

    val TCycle = TypedPath(basePath / ChildReference(InternalMfcElements.TcycleElement))(FloatValueType)

    val FSP = TypedPath(basePath / ChildReference(InternalMfcElements.FSPElement))(FloatValueType)
    val FPV = TypedPath(basePath / ChildReference(InternalMfcElements.FPVElement))(FloatValueType)
    val XO2SP = TypedPath(basePath / ChildReference(InternalMfcElements.XO2SPElement))(FloatValueType)
    val XO2PV = TypedPath(basePath / ChildReference(InternalMfcElements.XO2PVElement))(FloatValueType)
    val XCO2SP = TypedPath(basePath / ChildReference(InternalMfcElements.XCO2SPElement))(FloatValueType)
    val XCO2PV = TypedPath(basePath / ChildReference(InternalMfcElements.XCO2PVElement))(FloatValueType)
    val XN2PV = TypedPath(basePath / ChildReference(InternalMfcElements.XN2PVElement))(FloatValueType)

  }

  case class Mfc(basePath: Path)
  {
    /**
     * All four gases share the Channel layout, while the mixer has its own element set.
     */
    val n2 = Channel(basePath / ChildReference(N2Element))
    val air = Channel(basePath / ChildReference(AirElement))
    val o2 = Channel(basePath / ChildReference(O2Element))
    val co2 = Channel(basePath / ChildReference(CO2Element))
    val mixer = Mixer(basePath / ChildReference(MixerElement))
  }
}
case class MFCPaths(position: Position)
{
  val basePath = position.mfcPath
  /**
   * The overlay is bound to numbered child 1 and the submerse to child 2 under the position's MFC
   * path. Swapping the indices would silently exchange the two gas paths.
   */
  val overlay = MFCPaths.Mfc(basePath / ChildReference(BaseElements.numberedElement(1)))
  val submerse = MFCPaths.Mfc(basePath / ChildReference(BaseElements.numberedElement(2)))
}
