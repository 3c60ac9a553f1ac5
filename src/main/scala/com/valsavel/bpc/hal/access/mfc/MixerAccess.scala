/*
 * Describes the gas mixer's information-model domain: each child pairs an element identifier with
 * a Monocle lens into the Mixer state and a value descriptor that is either calculated or
 * writeable, with history, engineering unit, range and display digits. domain wraps Children.all
 * under MixerExtensionPattern, and all puts the internal link for the given path ahead of the
 * mixer's own elements. Flow and the three gas concentrations are nested UnspecificPattern
 * domains. Their inner lenses start from the sub-records (Flow, XO2, XCO2, XN2) that the outer
 * lenses pick out of Mixer, so each sp or pv value is reached by composing two lenses.
 */
package com.valsavel.bpc.hal.access.mfc

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.patterns.UnspecificPattern
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, State}
import com.renvaro.controller.common.informationmodel.variables.ValueType.{DoubleValueType, DurationValueType}
import com.renvaro.controller.common.informationmodel.variables.{WithHistoryAvailable, WithoutHistory}
import com.renvaro.controller.utils.constraint.NaNAcceptingValueRange
import com.renvaro.controller.utils.time._
import com.valsavel.bpc.hal.access.ExtensionAccess.internalLink
import com.valsavel.bpc.hal.access.ValueAccess.{ValueAccessOps, calculated, writeable}
import com.valsavel.bpc.hal.api.elements.MFCElements._
import com.valsavel.bpc.hal.api.patterntypes.HalExtensionPatterns.MixerExtensionPattern
import com.valsavel.bpc.hal.components.mfc.MFC.Mixer
import com.valsavel.bpc.hal.components.mfc.MFC.Mixer._
import com.valsavel.bpc.symbollists.{MfcMixer, MfcSwVlv}
import monocle.macros.GenLens

import scala.concurrent.duration._

object MixerAccess {

  /**
   * Only internalPath varies between calls; pattern, description and child list are fixed, so
   * every mixer domain built here has the same shape.
   */
  def domain(internalPath: Path) = Domain(MixerExtensionPattern,
    "Sequential or continuous gas mixer.",
    Children.all(internalPath))

  object Children {
    /**
     * Fractional digits for the O2 and CO2 setpoints only; every process value below uses one
     * digit. With 3, an O2 setpoint shows as 20.950 %, while a CO2 setpoint with 1 shows as 5.0 %.
     */
    val xo2spPrecision = 3
    val xco2spPrecision = 1

    /**
     * Order of the sequence: internal link, type, gas input, command, state, cycle time, flow,
     * then the O2, CO2 and N2 groups. The children are defs, so each call builds fresh Child
     * values.
     */
    def all(internalPath: Path): Seq[Domain.Child[Mixer, _]] = Seq(
      internalLink(internalPath),
      mixerType, gasInput, cmd, state, tCycle,
      flow,
      xo2, xco2, xn2)

    /**
     * Calculated value typed by the MfcMixer symbol list, kept without history.
     */
    def mixerType = Domain.Child(TypeElement,
      GenLens[Mixer](_.mixerType),
      calculated(
        "Indicates what type of mixer is available. Sequential mixers supply only one gas at a time to the MFC output, but calculate the timing, so that the desired concentration is reached over time. Continuous mixers supply each gas independently in parallel.",
        WithoutHistory,
        immediatePersistence = false)(MfcMixer.ValueType))

    /**
     * Writeable value typed by the MfcSwVlv symbol list rather than MfcMixer; no history and no
     * range are attached.
     */
    def gasInput = Domain.Child(GasInputElement,
      GenLens[Mixer](_.gasInput),
      writeable(
        "Current gas at input (switching valve). It shows which gas is currently selected by the mixer algorithm as the MFC input. Only functional in sequential mixing mode!",
        immediatePersistence = false,
        WithoutHistory)(MfcSwVlv.ValueType))

    /**
     * Start and stop command for the mixer, typed by the shared Cmd symbol list and kept without
     * history.
     */
    def cmd = Domain.Child(FunctionSubElements.CmdElement,
      GenLens[Mixer](_.cmd),
      writeable(
        "Command. This commands starts and stops the concentration based gas mixer.",
        immediatePersistence = false,
        WithoutHistory)(Cmd.ValueType))

    /**
     * Calculated state, not writeable here, so it changes only through the derivation its
     * description gives.
     */
    def state = Domain.Child(FunctionSubElements.StateElement,
      GenLens[Mixer](_.state),
      calculated(
        "Operational state of the concentration based gas mixer. The firmware automatically changes the states of each MFC channel (MfcN2, MfcAir,..) as required by the concentration setpoints. In the opposite direction the mixer state is turned off, if all MFC channel states were turned off. The mixer state is turned on, if at least one MFC channel state was turned on.",
        WithoutHistory,
        immediatePersistence = false)(State.ValueType))

    /**
     * The explicit result type records that this child focuses the Flow sub-record, which the
     * lenses of fsp and fpv expect as their source.
     */
    def flow: Domain.Child[Mixer, Flow] = Domain.Child(FlowElement,
      GenLens[Mixer](_.flow),
      Domain(UnspecificPattern,
        "Flow SP and PV",
        Seq(fsp, fpv)))

    /**
     * Writeable total flow setpoint in sL/h with history available; it takes flowRange as is,
     * whereas fpv takes the withNaN form of the same range.
     */
    def fsp = Domain.Child(FunctionSubElements.SPElement,
      GenLens[Flow](_.sp),
      writeable(
        "Accumulated flow setpoint value. This is the total gas flow of all flow channels combined.",
        immediatePersistence = false,
        WithHistoryAvailable)(DoubleValueType)
        .withEU(EngineeringUnit("sL/h"))
        .withRange(flowRange)
        .withFractionalDigits(1))

    /**
     * Calculated counterpart of fsp, with the same unit and digits but the withNaN form of
     * flowRange.
     */
    def fpv = Domain.Child(FunctionSubElements.PVElement,
      GenLens[Flow](_.pv),
      calculated(
        "Accumulated flow process value. This is the total gas flow of all flow channels combined.",
        WithHistoryAvailable,
        immediatePersistence = false)(DoubleValueType)
        .withEU(EngineeringUnit("sL/h"))
        .withRange(flowRange.withNaN)
        .withFractionalDigits(1))

    /**
     * Groups the O2 setpoint and process value; their lenses start from XO2, which this child
     * takes from Mixer.xO2.
     */
    def xo2: Domain.Child[Mixer, XO2] = Domain.Child(XO2Element,
      GenLens[Mixer](_.xO2),
      Domain(UnspecificPattern,
        "Oxygen concentration values.",
        Seq(xo2sp, xo2pv)))

    /**
     * Shown with xo2spPrecision (3) digits, while the matching process value uses 1.
     */
    def xo2sp = Domain.Child(FunctionSubElements.SPElement,
      GenLens[XO2](_.sp),
      writeable(
        "Oxygen concentration setpoint value. Based on this value and the Mixer.F.SP the flow setpoints for each MFC channel (MfcN2, MfcAir,..) is calculated. If the latter flow setpoints are changed, the corresponding concentration value is automatically calculated and displayed here.",
        immediatePersistence = false,
        WithHistoryAvailable)(DoubleValueType)
        .withEU(EngineeringUnit("%"))
        .withRange(xO2Range)
        .withFractionalDigits(xo2spPrecision))

    /**
     * Range is xO2Range.withNaN, the same bounds the setpoint uses but in their withNaN form.
     */
    def xo2pv = Domain.Child(FunctionSubElements.PVElement,
      GenLens[XO2](_.pv),
      calculated(
        "Estimated oxygen concentration process value at MFC output. This value is calculated based on the real flow process values and a homogeneous mixing behavior of the gases in a small volume.",
        WithHistoryAvailable,
        immediatePersistence = false)(DoubleValueType)
        .withEU(EngineeringUnit("%"))
        .withRange(xO2Range.withNaN)
        .withFractionalDigits(1))

    /**
     * Groups the CO2 setpoint and process value; their lenses start from XCO2, taken from
     * Mixer.xCO2.
     */
    def xco2: Domain.Child[Mixer, XCO2] = Domain.Child(XCO2Element,
      GenLens[Mixer](_.xCO2),
      Domain(UnspecificPattern,
        "Carbon dioxide concentration values.",
        Seq(xco2sp, xco2pv)))

    /**
     * Shown with xco2spPrecision (1) digit, the same count as its process value.
     */
    def xco2sp = Domain.Child(FunctionSubElements.SPElement,
      GenLens[XCO2](_.sp),
      writeable(
        "Carbon dioxide concentration setpoint value. Based on this value and the Mixer.F.SP the flow setpoints for each MFC channel (MfcN2, MfcAir,..) is calculated. If the latter flow setpoints are changed, the corresponding concentration value is automatically calculated and displayed here.",
        immediatePersistence = false,
        WithHistoryAvailable)(DoubleValueType)
        .withEU(EngineeringUnit("%"))
        .withRange(xCO2Range)
        .withFractionalDigits(xco2spPrecision))

    /**
     * Calculated CO2 value in %, range xCO2Range in its withNaN form.
     */
    def xco2pv = Domain.Child(FunctionSubElements.PVElement,
      GenLens[XCO2](_.pv),
      calculated(
        "Estimated carbon dioxide concentration process value at MFC output. This value is calculated based on the real flow process values and a homogeneous mixing behavior of the gases in a small volume.",
        WithHistoryAvailable,
        immediatePersistence = false)(DoubleValueType)
        .withEU(EngineeringUnit("%"))
        .withRange(xCO2Range.withNaN)
        .withFractionalDigits(1))

    /**
     * Holds only a process value: nitrogen has no setpoint child in this domain.
     */
    def xn2: Domain.Child[Mixer, XN2] = Domain.Child(XN2Element,
      GenLens[Mixer](_.xN2),
      Domain(UnspecificPattern,
        "Nitrogen concentration values.",
        Seq(xn2pv)))

    /**
     * Calculated N2 value in %, range xN2Range in its withNaN form, one digit.
     */
    def xn2pv = Domain.Child(FunctionSubElements.PVElement,
      GenLens[XN2](_.pv),
      calculated(
        "Estimated nitrogen process value at MFC output. This value is calculated based on the real flow process values and a homogeneous mixing behavior of the gases in a small volume.",
        WithHistoryAvailable,
        immediatePersistence = false)(DoubleValueType)
        .withEU(EngineeringUnit("%"))
        .withRange(xN2Range.withNaN)
        .withFractionalDigits(1))

    /**
     * Writeable cycle time without history. The range runs from 1 second to 2 minutes; asJoda
     * turns both bounds into Joda durations, and DurationIsNumeric orders them. For example, 30
     * seconds falls inside the range, while 0.5 seconds and 3 minutes fall outside.
     */
    def tCycle = Domain.Child(TCycleElement,
      GenLens[Mixer](_.tCycle),
      writeable(
        "Sequential mixer cycle time. Only functional in sequential mixing mode! The mixer has to process all gases required for the current concentration and flow setpoints within this time. Internally this is limited by the fact that each gas has to flood a certain volume before the next gas can be processed. If the cycle time is to small to achieve this, an event is thrown.",
        immediatePersistence = false,
        WithoutHistory)(DurationValueType)
        .withEU(EngineeringUnit("s"))
        .withRange(new NaNAcceptingValueRange(1.0.second.asJoda, 2.0.minutes.asJoda)(DurationIsNumeric)))

  }

}
