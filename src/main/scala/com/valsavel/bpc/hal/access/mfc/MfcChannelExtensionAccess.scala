/*
 * Builds the information-model domain for an MFC channel extension by tying each field of
 * MFC.MfcChannelExtension to an element reference, a Monocle lens that reads and replaces that
 * field, and an access descriptor. The descriptor carries the help text, history setting, unit,
 * range and display precision. domain wraps the extension pattern, a caller-supplied description
 * and the list from Children.all into an IMaccess.Domain. Children.all puts an internal link built
 * from the caller's path in front of the ten field children. Every member is a def, so each call
 * builds new Child values and no state is kept between calls.
 */
package com.valsavel.bpc.hal.access.mfc

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists._
import com.renvaro.controller.common.informationmodel.variables.ValueType.DoubleValueType
import com.renvaro.controller.common.informationmodel.variables.{VariableValue, WithHistory, WithoutHistory}
import com.renvaro.controller.utils.constraint.{NaNAcceptingValueRange, ValueRange}
import com.valsavel.bpc.hal.access.ExtensionAccess.internalLink
import com.valsavel.bpc.hal.access.ValueAccess._
import com.valsavel.bpc.hal.api.elements.MFCElements
import com.valsavel.bpc.hal.api.patterntypes.HalExtensionPatterns
import com.valsavel.bpc.hal.components.mfc.MFC
import com.valsavel.bpc.hal.components.mfc.MFC.MfcChannelExtension
import com.valsavel.bpc.symbollists.MfcFlowRange
import monocle.macros.GenLens

/**
 * Holds only definitions; callers use domain for the whole extension, or Children to reach single
 * children.
 */
object MfcChannelExtensionAccess {

  /**
   * The internalPath is not used here beyond being passed to Children.all, where it becomes the
   * internal link child.
   */
  def domain(description: String, internalPath: Path): IMaccess.Domain[MFC.MfcChannelExtension] =
    IMaccess.Domain(HalExtensionPatterns.MfcChannelExtensionPattern, description, Children.all(internalPath))

  object Children {

    /**
     * The internal link comes first, followed by the field children in a fixed order. A child left
     * out of this Seq is not part of the domain, even though its def below still exists.
     */
    def all(internalPath: Path): Seq[Child[MFC.MfcChannelExtension, _]] =
      Seq(
        internalLink[MFC.MfcChannelExtension](internalPath),
        hardwareAvailable, gasSupplyAvailable, flowRange, cmd, state, sp, pv, vpvTot,
        xCorr, xCorrMode
      )

    /**
     * This and the other calculated children pass the history setting second and the Boolean last.
     * The writeable children take the Boolean second and the history setting last, so keep that
     * order when copying a definition.
     */
    def hardwareAvailable: Child[MfcChannelExtension, VariableValue[Availability.Symbol]] = Child(
      childReference = MFCElements.HardwareAvailableElement,
      lensFromParentToChild = GenLens[MFC.MfcChannelExtension](_.hardwareAvailable),
      access = calculated[Availability.Symbol]("Indicates whether the N2 MFC is available in the current hardware configuration.", WithoutHistory, false)(Availability.ValueType)
    )

    /**
     * Uses the Availability symbol type like hardwareAvailable, but through writeable instead of
     * calculated.
     */
    def gasSupplyAvailable: Child[MfcChannelExtension, VariableValue[Availability.Symbol]] = Child(
      childReference = MFCElements.GasSupplyAvailableElement,
      lensFromParentToChild = GenLens[MFC.MfcChannelExtension](_.gasSupplyAvailable),
      access = writeable[Availability.Symbol]("Indicates whether a N2 gas supply is connected to the MFC. If it is set to 'Absent' by the user, flow control will not be possible " +
        "(i.e. MfcN2.State is forced to 'StateOff') and the mixer algorithm will not use the gas for mixing.", false, WithoutHistory)(Availability.ValueType)
    )

    /**
     * Its value type comes from the bpc MfcFlowRange symbol list rather than the common
     * informationmodel symbol lists.
     */
    def flowRange: Child[MfcChannelExtension, VariableValue[MfcFlowRange.Symbol]] = Child(
      childReference = MFCElements.FlowRangeElement,
      lensFromParentToChild = GenLens[MFC.MfcChannelExtension](_.flowRange),
      access = calculated[MfcFlowRange.Symbol]("Flow range of this MFC channel. The value is derived by the firmware from the hardware configuration.",
        WithoutHistory, false)(MfcFlowRange.ValueType)
    )

    /**
     * Cmd and State reuse the generic FunctionSubElements references rather than MFC-specific
     * element references.
     */
    def cmd: Child[MfcChannelExtension, VariableValue[Cmd.Symbol]] = Child(
      childReference = FunctionSubElements.CmdElement,
      lensFromParentToChild = GenLens[MFC.MfcChannelExtension](_.cmd),
      access = writeable[Cmd.Symbol]("Command to change operational state of this MFC channel.", false, WithoutHistory)(Cmd.ValueType)
    )

    /**
     * The help text spans several concatenated literals. It is one string, so the spaces at the
     * end of each fragment keep the sentences apart.
     */
    def state: Child[MfcChannelExtension, VariableValue[State.Symbol]] = Child(
      childReference = FunctionSubElements.StateElement,
      lensFromParentToChild = GenLens[MFC.MfcChannelExtension](_.state),
      access = calculated[State.Symbol]("Operational state. Value is changed by the corresponding Cmd-variable, or if this MFC channel is required for the mixing process. " +
        "The mixer state (Mix.State) is set by all high level MFC channels to 'StateOn' if at least one channel is on. Likewise the mixer state (Mix.State) is " +
        "set to 'StateOff' if all high level channels are off (logic OR). 'StateOn' is only possible, " +
        "if MfcN2.GasSupplyAvailable is 'Available'.", WithoutHistory, false)(State.ValueType)
    )

    /**
     * The value is a plain Double, so no explicit ValueType argument is passed. The chained calls
     * add a unit of sL/h, a range of 0.0 to 1800.0 and one fractional digit to the descriptor.
     */
    def sp: Child[MfcChannelExtension, VariableValue[Double]] = Child(
      childReference = FunctionSubElements.SPElement,
      lensFromParentToChild = GenLens[MFC.MfcChannelExtension](_.sp),
      access = writeable[Double]("Flow setpoint value. Based on this value the firmware sets the low level setpoints (MfcN2Low.SP and MfcN2High.SP), depending on available hardware " +
        "and flow range. This setpoint also directly affects the mixer flow and concentration setpoints and vice-versa.", false, WithoutHistory)
        .withEU(EngineeringUnit("sL/h"))
        .withRange(new NaNAcceptingValueRange(0.0, 1800.0))
        .withFractionalDigits(1)
    )

    /**
     * The range runs from -2000.0 to 2000.0, so the process value may be negative and may exceed
     * the 1800.0 setpoint limit. It is one of two children created WithHistory.
     */
    def pv: Child[MfcChannelExtension, VariableValue[Double]] = Child(
      childReference = FunctionSubElements.PVElement,
      lensFromParentToChild = GenLens[MFC.MfcChannelExtension](_.pv),
      access = calculated[Double]("Flow process value. If available, the flow values of a low and high flow channel are added up. For sequential mixing the displayed process value " +
        "is an average over the mixing cycle (Mix.TCycle), since only one high level MFC channel is processed at any given time.", WithHistory, false)
        .withEU(EngineeringUnit("sL/h"))
        .withRange(new NaNAcceptingValueRange(-2000.0, 2000.0))
        .withFractionalDigits(1)
    )

    /**
     * This is the only child that passes true as writeable's Boolean and also the only writeable
     * child WithHistory. Its unit is sL, a volume, not the sL/h flow unit of sp and pv, and its
     * range has no practical upper bound at Double.MaxValue.
     */
    def vpvTot: Child[MfcChannelExtension, VariableValue[Double]] = Child(
      childReference = MFCElements.VPVTotElement,
      lensFromParentToChild = GenLens[MFC.MfcChannelExtension](_.vpvTot),
      access = writeable[Double]("Totalized gas volume supplied by this MFC channel. The MfcN2.PV is integrated over time to log the supplied gas volume. " +
        "Write '0.0' to reset the totalizer.", true, WithHistory)
        .withEU(EngineeringUnit("sL"))
        .withRange(new NaNAcceptingValueRange(0.0, Double.MaxValue))
        .withFractionalDigits(1)
    )

    /**
     * This child uses ValueRange, while sp, pv and vpvTot use NaNAcceptingValueRange. It sets no
     * engineering unit and shows two fractional digits, which fits factors such as 0.96 inside the
     * 0.1 to 2.0 range.
     */
    def xCorr: Child[MfcChannelExtension, VariableValue[Double]] = Child(
      childReference = MFCElements.XCorrElement,
      lensFromParentToChild = GenLens[MFC.MfcChannelExtension](_.xCorr),
      access = writeable[Double]("Gas correction factor. This value corrects the deviation of the thermal flow measurement, caused by the different molecular " +
        "mass of some gases compared to Air/Nitrogen, which is used for calibration. O2 uses a fixed value of typically 0.96; for CO2 this value is " +
        "flow-dependent in our MFCs.", false, WithoutHistory)
        .withRange(ValueRange(0.1, 2.0))
        .withFractionalDigits(2)
    )

    /**
     * xCorrMode and xCorr are separate children. This one holds only a Mode symbol, and the factor
     * itself stays in xCorr.
     */
    def xCorrMode: Child[MfcChannelExtension, VariableValue[Mode.Symbol]] = Child(
      childReference = MFCElements.XCorrModeElement,
      lensFromParentToChild = GenLens[MFC.MfcChannelExtension](_.xCorrMode),
      access = writeable[Mode.Symbol]("Mode for determining gas correction factor. In manual mode the user can set a custom correction factor. " +
        "Otherwise the default values, which were determined for the MFC, are used.", false, WithoutHistory)(Mode.ValueType)
    )
  }

}
