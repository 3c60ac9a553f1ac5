/*
 * Exposes the fields of an ExhaustGasCondenser to the information model as a Domain. Each child
 * pairs an element identifier with a Monocle lens onto one component field and a variable
 * definition built with calculated or writeable. Children.all collects these children, with an
 * internal link built from the supplied path first. domain wraps that sequence with the EGC
 * extension pattern and a description. Every child here uses WithoutHistory and disables immediate
 * persistence.
 */
package com.valsavel.bpc.hal.access.sns

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.constants.{FunctionSubElements => FSE}
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, Mode, State}
import com.renvaro.controller.common.informationmodel.variables.ValueType.{BooleanValueType, DoubleValueType, DurationValueType}
import com.renvaro.controller.common.informationmodel.variables.{VariableValue, WithoutHistory}
import com.renvaro.controller.utils.constraint.{NaNAcceptingValueRange, ValueRange}
import com.renvaro.controller.utils.time.{DurationIsNumeric, JodaConvertibleDuration}
import com.valsavel.bpc.hal.access.ValueAccess._
import com.valsavel.bpc.hal.access.ExtensionAccess
import com.valsavel.bpc.hal.api.elements.{EGCElements => El}
import com.valsavel.bpc.hal.api.patterntypes.HalExtensionPatterns.EgcExtensionPattern
import com.valsavel.bpc.hal.components.sns.ExhaustGasCondenser
import com.valsavel.bpc.symbollists.EGCState
import monocle.macros.GenLens
import org.joda.time.Duration

import scala.concurrent.duration._

/**
 * Stateless definitions; each def builds a fresh Child or Domain value on every call.
 */
object EgcExtensionAccess {

  /**
   * internalPath is used only by the internal link child; the other children do not depend on it.
   */
  def domain(internalPath: Path): Domain[ExhaustGasCondenser] = Domain(
      EgcExtensionPattern
    , "Internal representation of the EGC state."
    , Children.all(internalPath))

  object Children {

    /**
     * The internal link comes first, followed by the component children in a fixed order; a new
     * field needs both a def below and an entry here to appear in the domain.
     */
    def all(internalPath: Path): Seq[Child[ExhaustGasCondenser, _]] = Seq(
        ExtensionAccess.internalLink(internalPath)
      , connected
      , mode
      , cmd
      , cmdDeice
      , state
      , subState
      , sp
      , spDeice
      , duration
      , pv
    )

    /**
     * Boolean flag read through the lens on the connected field; the calculated definition uses
     * its named parameters description, historyKind and immediatePersistence.
     */
    def connected: Child[ExhaustGasCondenser, VariableValue[Boolean]] = Child[ExhaustGasCondenser, VariableValue[Boolean]](
        El.ConnectedElement
      , GenLens[ExhaustGasCondenser](_.connected)
      , calculated(
          description = "Indicates whether a condenser assembly is currently attached to the actuator."
        , historyKind =  WithoutHistory
        , immediatePersistence = false)(BooleanValueType))

    /**
     * Uses the shared FunctionSubElements mode element and the generic Mode symbol list, so its
     * values come from Mode.ValueType.
     */
    def mode: Domain.Child[ExhaustGasCondenser, VariableValue[Mode.Symbol]] = Child[ExhaustGasCondenser, VariableValue[Mode.Symbol]](
        FSE.ModeElement
      , GenLens[ExhaustGasCondenser](_.mode)
      , writeable(
          description = "Mode of operation. " +
        "In mode 'Manual' the condenser can be controlled independently from the current state of the 'Connected' input using commands 'Cmd' and 'CmdDeice'. " +
        "In the default mode 'Automatic' the condenser will be controlled based on the state of the 'Connected' input and 'CmdDeice'."
        , immediatePersistence = false
        , historyKind = WithoutHistory
      )(Mode.ValueType))

    /**
     * Same Cmd symbol list as cmdDeice, but bound to the generic command element and the cmd
     * field.
     */
    def cmd: Domain.Child[ExhaustGasCondenser, VariableValue[Cmd.Symbol]] = Child[ExhaustGasCondenser, VariableValue[Cmd.Symbol]](
        FSE.CmdElement
      , GenLens[ExhaustGasCondenser](_.cmd)
      , writeable(
          description = "Controls the operation of the condenser when in control mode 'Manual'. " +
          "In control mode 'Automatic' the condenser is turned on and off automatically dependent on the state of the 'Connected' input."
        , immediatePersistence =  false
        , historyKind = WithoutHistory)(Cmd.ValueType))

    /**
     * Uses the EGC-specific element from EGCElements rather than FunctionSubElements, with the
     * same Cmd.ValueType as cmd.
     */
    def cmdDeice: Domain.Child[ExhaustGasCondenser, VariableValue[Cmd.Symbol]] = Child[ExhaustGasCondenser, VariableValue[Cmd.Symbol]](
      El.CmdDeiceElement
      , GenLens[ExhaustGasCondenser](_.cmdDeice)
      , writeable(
         description = "Controls the deicing operation of the condenser. " +
         "When command 'Start' is issued deicing operation is initiated when either" +
         " 'Mode==Manual' or 'Mode==Automatic AND SubState==Cooling'. " +
         "Deicing operation stops when either command 'Stop' is issued " +
         "or the timer is elapsed or actuator is disconnected in 'Mode==Automatic'. " +
         "If possible the previous 'SubState' is established once deicing operation has finished."
        , immediatePersistence =  false
        , historyKind = WithoutHistory)(Cmd.ValueType))

    /**
     * Positional arguments map to description, historyKind and immediatePersistence, in the same
     * order as the named form in connected.
     */
    def state: Domain.Child[ExhaustGasCondenser, VariableValue[State.Symbol]] = Child[ExhaustGasCondenser, VariableValue[State.Symbol]](
        FSE.StateElement
      , GenLens[ExhaustGasCondenser](_.state)
      , calculated(
          "The condenser's current generic state."
        , WithoutHistory
        , false)(State.ValueType))

    /**
     * Carries EGC-specific symbols from EGCState, while state carries generic State symbols.
     */
    def subState: Domain.Child[ExhaustGasCondenser, VariableValue[EGCState.Symbol]] = Child[ExhaustGasCondenser, VariableValue[EGCState.Symbol]](
      FSE.SubStateElement
      , GenLens[ExhaustGasCondenser](_.subState)
      , calculated(
          "The condenser's current detailed state. " +
          "Sub-states 'Cooling' and 'Deicing' are mapped onto state 'On'."
        , WithoutHistory
        , false)(EGCState.ValueType))

    /**
     * For writeable, the positional order is description, immediatePersistence, historyKind. The
     * definition is then refined with unit W, a range of 0 to 20 and one fractional digit, so 12.3
     * fits and 20.5 lies outside.
     */
    def sp: Domain.Child[ExhaustGasCondenser, VariableValue[Double]] = Child[ExhaustGasCondenser, VariableValue[Double]](
        FSE.SPElement
      , GenLens[ExhaustGasCondenser](_.sp)
      , writeable(
          "Condenser cooling setpoint value."
        , false
        , WithoutHistory)(DoubleValueType)
          .withEU(EngineeringUnit("W"))
          .withRange(ValueRange[Double](0, 20))
          .withFractionalDigits(1))

    /**
     * Mirrors sp but with a range of -20 to 0 W, so -5.0 fits and +5.0 lies outside.
     */
    def spDeice: Domain.Child[ExhaustGasCondenser, VariableValue[Double]] = Child[ExhaustGasCondenser, VariableValue[Double]](
      El.SPDeiceElement
      , GenLens[ExhaustGasCondenser](_.spDeice)
      , writeable(
          "Condenser cooling setpoint value."
        , immediatePersistence = false
        , historyKind = WithoutHistory)(DoubleValueType)
        .withEU(EngineeringUnit("W"))
        .withRange(ValueRange[Double](-20, 0))
        .withFractionalDigits(1))

    /**
     * The bounds are built as Scala durations, 10 seconds and 1 hour, and converted with asJoda to
     * Joda Durations. DurationIsNumeric supplies the numeric view that ValueRange needs, giving an
     * allowed span of 10 s to 3600 s.
     */
    def duration: Domain.Child[ExhaustGasCondenser, VariableValue[Duration]] = Child[ExhaustGasCondenser, VariableValue[Duration]](
      El.DurationElement
      , GenLens[ExhaustGasCondenser](_.duration)
      , writeable(
          "Deicing time period."
        , false
        , WithoutHistory)(DurationValueType)
        .withEU(EngineeringUnit("s"))
        .withRange(ValueRange[Duration](10L.seconds.asJoda, 1L.hour.asJoda)(DurationIsNumeric)))

    /**
     * Built with NaNAcceptingValueRange instead of ValueRange, with an upper bound of 25 W, which
     * is above the 20 W limit of sp.
     */
    def pv: Domain.Child[ExhaustGasCondenser, VariableValue[Double]] = Child[ExhaustGasCondenser, VariableValue[Double]](
        FSE.PVElement
      , GenLens[ExhaustGasCondenser](_.pv)
      , calculated(
          "Actual process value (this value is identical to the absolute value of the peltier controller's PV)."
        , WithoutHistory
        , false)(DoubleValueType)
          .withEU(EngineeringUnit("W"))
          .withRange(new NaNAcceptingValueRange[Double](0, 25))
          .withFractionalDigits(1))
  }
}
