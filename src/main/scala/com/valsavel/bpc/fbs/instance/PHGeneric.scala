/*
 * Implements a pH control loop whose state bundles the sensor, the set point, a PID state, a
 * two-output cascade state and an abstract Output that each implementer supplies with at least a
 * base pump. On each tick, PHFunctionBlock.advance copies the sensor PV and set point into the
 * PID, steps it, feeds its control value into the cascade, steps that, and writes cascade output 1
 * through a caller-given acid set-point lens and output 2 to the base pump's fsp. Every State is
 * built by State.apply, including through copy and so through every GenLens set, which re-syncs
 * the PID and cascade and rebuilds Output from the cascade output. An adaption switches the
 * control function off whenever the pump state is not Idle.
 */
package com.valsavel.bpc.fbs.instance

import com.renvaro.controller.common.informationmodel.auth.SystemSubjectId
import com.renvaro.controller.common.informationmodel.imaccess.Adaption
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.logging.Logger
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction.{ControlFunctionWithoutSP, FunctionNode}
import com.valsavel.bpc.fbs.api._
import com.valsavel.bpc.fbs.instance.Cascade2.CascadeFunctionBlock
import com.valsavel.bpc.fbs.utils.{DurationTo, Initial, VariableValueFractional}
import com.valsavel.bpc.symbollists.{PHCalibration, PumpSymbollists}
import com.renvaro.controller.utils.lenses.UtilityLenses.Simple
import monocle.Lens
import monocle.macros.GenLens

trait PHGeneric extends PuzzlePieceFunction {

  /**
   * Being abstract and sealed, with copy overridden, no generated constructor or copy can make a
   * State; the only instances come from State.apply through the private Impl.
   */
  sealed abstract case class State(
                                    functionNode: FunctionNode,
                                    controlFunction: ControlFunctionWithoutSP[Double],
                                    sensor: Sensor,
                                    params: Params,
                                    pid: PID.State[Double],
                                    cascade: Cascade2.State[Double],
                                    output: Output)
    extends PuzzlePieceState {

    // Goes through State.apply so that PID, cascade and output stay consistent
    def copy(functionNode: FunctionNode = functionNode,
             controlFunction: ControlFunctionWithoutSP[Double] = controlFunction,
             sensor: Sensor = sensor,
             params: Params = params,
             pid: PID.State[Double] = pid,
             cascade: Cascade2.State[Double] = cascade,
             output: Output = output): State =
      State(functionNode, controlFunction, sensor, params, pid, cascade, output)

    /**
     * True when the sensor's calibration state is anything other than Idle, or when the output
     * reports calibrating or priming; the result is a fresh boolean-typed VariableValue.
     */
    def isCalibrating: VariableValue[Boolean] = VariableValue(sensor.calibrationState.value != PHCalibration.State.Idle || output.isCalibratingOrPriming)(ValueType.BooleanValueType)
  }
  type PPState = State

  case class Sensor(
                     hardware: VariableValue[Path],
                     pv: VariableValue[Double],
                     calibrationState: VariableValue[PHCalibration.State.Symbol],
                   )

  case class Params(
                     sp: VariableValue[Double]
                   )

  /**
   * The concrete output type chosen by each implementer; State.apply and the basePump lens need
   * only the OutputGeneric operations.
   */
  type Output <: OutputGeneric

  trait OutputGeneric {
    def basePump: Pump
    /**
     * Serves as the setter of OutputGeneric.Lenses.basePump, so it should change nothing but the
     * base pump for that lens to behave.
     */
    def withNewBasePump(p: Pump): Output

    /**
     * Called by State.apply on every construction, so an Output passed to apply or copy only
     * serves as the receiver and is replaced by the value derived from the cascade output.
     */
    def fromCascadeOutput(cascade: Cascade2.Output[Double]): Output
    def isCalibratingOrPriming: Boolean
  }

  case class Pump(
                   hardware: VariableValue[Path],
                   actuatorItemName: VariableValue[String],
                   fsp: VariableValue[Double],
                   pumpCalibrationAndPrimingState: VariableValue[PumpSymbollists.State.Symbol],
                 )

  type Settings <: GenericSettings

  trait GenericSettings extends PuzzlePieceSettings {
    def sp: Double

    def pid: PID.Settings[Double]

    def cascade: Cascade2.Settings[Double]

    /**
     * Wraps sp as a double-typed VariableValue; GenericSettings.toParams builds the same Params
     * from a Settings value.
     */
    def params = Params(
      sp = VariableValue(sp)(ValueType.DoubleValueType),
    )
  }

  /**
   * These bounds are the output limits of the PID in PHFunctionBlock, so its control value stays
   * within -100 to 100.
   */
  final val minControlOut: Double = -100.0
  final val maxControlOut: Double = 100.0

  object GenericSettings {
    def toParams(settings: Settings): Params = {
      Params(
        sp = VariableValue(settings.sp)(ValueType.DoubleValueType),
      )
    }
  }

  // Switches the control function off while the pump is not idle
  def pumpOffWhenCalibratingOrPrimingAdaption(pumpLens: Lens[Output, Pump]) = new Adaption[State, VariableValue[PumpSymbollists.State.Symbol], VariableValue[symbollists.State.Symbol]] {
    // Reads the pump state through whichever pump pumpLens selects inside the output.
    override def sourceLens: Lens[State, VariableValue[PumpSymbollists.State.Symbol]] =
      GenLens[State](_.output)
        .composeLens(pumpLens)
        .composeLens(GenLens[Pump](_.pumpCalibrationAndPrimingState))

    override def targetLens: Lens[State, VariableValue[symbollists.State.Symbol]] =
      GenLens[State](_.controlFunction)
        .composeLens(GenLens[ControlFunctionWithoutSP[Double]](_.state))

    // Only the new source value matters: Idle leaves the control-function state as it is, and any
    // other pump state maps it to Off while keeping its subject id. Returning to Idle does not
    // switch it back on.
    override def adaptFct(oldSourceValue: VariableValue[PumpSymbollists.State.Symbol], newSourceValue: VariableValue[PumpSymbollists.State.Symbol]): VariableValue[symbollists.State.Symbol] => VariableValue[symbollists.State.Symbol] =
      state => newSourceValue.value match {
        case PumpSymbollists.State.Idle => state
        case _ => state.map(_ => symbollists.State.Off)(symbollists.State.ValueType, state.subjectIdImplicit)
      }
  }

  /**
   * acidSpLens decides where in the state cascade output 1 is written. The block itself holds only
   * the stateless PID and cascade helpers; all loop data lives in State.
   */
  final class PHFunctionBlock(acidSpLens: Lens[State, VariableValue[Double]])(implicit logger: Logger) extends FunctionBlock[State] {

    private[this] val pid = new PID[Double](
      VariableValue[Double](minControlOut)(ValueType.DoubleValueType),
      VariableValue[Double](maxControlOut)(ValueType.DoubleValueType)
    )(ValueType.DoubleValueType, DurationTo.Double, VariableValueFractional.variableValueFractional(Numeric.DoubleIsFractional, ValueType.DoubleValueType), logger)

    private[this] val cascade = new CascadeFunctionBlock[Double]()(ValueType.DoubleValueType)

    private[this] object StateTransform {
      type Fct = State => State

      private[this] type VVV = VariableValue[Double]

      private[this] type StateLens[B] = Lens[State, B]

      private[this] val pidLens: StateLens[PID.State[Double]] = GenLens[State](_.pid)
      private[this] val cascadeLens: StateLens[Cascade2.State[Double]] = GenLens[State](_.cascade)
      private[this] val inputValueLens: StateLens[VVV] = GenLens[State](_.sensor) composeLens GenLens[Sensor](_.pv)
      private[this] val spLens: StateLens[VVV] = GenLens[State](_.params) composeLens GenLens[Params](_.sp)
      private[this] val pidInputValueLens: StateLens[VVV] = GenLens[State](_.pid) composeLens GenLens[PID.State[Double]](_.input) composeLens GenLens[PID.Input[Double]](_.pv)
      private[this] val pidSpLens: StateLens[VVV] = GenLens[State](_.pid) composeLens GenLens[PID.State[Double]](_.params) composeLens GenLens[PID.Params[Double]](_.sp)
      private[this] val pidOutputValueLens: StateLens[VVV] = GenLens[State](_.pid) composeLens GenLens[PID.State[Double]](_.controlValue)
      private[this] val cascadeInputValueLens: StateLens[VVV] = GenLens[State](_.cascade) composeLens GenLens[Cascade2.State[Double]](_.input) composeLens GenLens[Cascade2.Input[Double]](_.controlValue)
      private[this] val cascadeOutput1Lens: StateLens[VVV] = GenLens[State](_.cascade) composeLens GenLens[Cascade2.State[Double]](_.output) composeLens GenLens[Cascade2.Output[Double]](_.actuatorValue1)
      private[this] val cascadeOutput2Lens: StateLens[VVV] = GenLens[State](_.cascade) composeLens GenLens[Cascade2.State[Double]](_.output) composeLens GenLens[Cascade2.Output[Double]](_.actuatorValue2)
      /**
       * Setting this lens goes through withNewBasePump on the current output.
       */
      private[this] val baseFspLens: StateLens[VVV] = GenLens[State](_.output) composeLens OutputGeneric.Lenses.basePump composeLens GenLens[Pump](_.fsp)

      /**
       * Because copy is overridden, each set made by these transforms passes through State.apply,
       * which re-syncs the PID and re-derives Output on every step.
       */
      val propagateInputsToPID: Fct = s => pidInputValueLens.set(inputValueLens.get(s))(s)
      val propagateSpToPID: Fct = s => pidSpLens.set(spLens.get(s))(s)

      /**
       * Steps only the PID part of the state by tNanos, leaving the other fields to the
       * surrounding transforms.
       */
      def advancePID(tNanos: Nanos): Fct = pidLens.modify(pid.advance(tNanos))

      val propagatePIDtoCascade: Fct = s => cascadeInputValueLens.set(pidOutputValueLens.get(s))(s)

      def advanceCascade(tNanos: Nanos): Fct = cascadeLens.modify(cascade.advance(tNanos))

      // Cascade output 1 drives the acid set point, output 2 the base pump
      val propagateCascadeToOutput: Fct = ((s: State) => acidSpLens.set(cascadeOutput1Lens.get(s))(s)) andThen (s => baseFspLens.set(cascadeOutput2Lens.get(s))(s))
    }

    import StateTransform._

    /**
     * The order matters: PV and set point reach the PID before it steps, and the PID steps before
     * the cascade reads its control value. Swapping any two stages would feed a stage values from
     * the previous tick.
     */
    override def advance(tNanos: Nanos)(state: State): State = locally(
      propagateInputsToPID andThen
        propagateSpToPID andThen
        advancePID(tNanos) andThen
        propagatePIDtoCascade andThen
        advanceCascade(tNanos) andThen
        propagateCascadeToOutput
    )(state)
  }

  object State {

    /**
     * Private, so State.apply is the only place a State can be created.
     */
    private[this] class Impl(
                              functionNode: FunctionNode,
                              controlFunction: ControlFunctionWithoutSP[Double],
                              sensor: Sensor,
                              params: Params,
                              pid: PID.State[Double],
                              cascade: Cascade2.State[Double],
                              output: Output
                            ) extends State(functionNode, controlFunction, sensor, params, pid, cascade, output)

    // Feeds sensor PV and set point into the PID; PID and cascade are reset unless the function is on and the PV is good
    def apply(functionNode: FunctionNode,
              controlFunction: ControlFunctionWithoutSP[Double],
              sensor: Sensor,
              params: Params,
              pid: PID.State[Double],
              cascade: Cascade2.State[Double],
              output: Output): State = {
      // The positional copy replaces the first field of the PID input (its PV) with the sensor PV,
      // and the next line does the same for the PID set point.
      val pidWithPV = PID.State.Lenses.input[Double].modify(_.copy(sensor.pv))
      val pidWithSP = PID.State.Lenses.params[Double].modify(_.copy(params.sp))
      // Under the condition checked by ifStateNotOnOrPVnotGood, the PID control value is forced to
      // 0.0 and its memory is reset, so that no accumulated memory is carried over when the loop
      // restarts.
      val pidWithCtrlDependingOnStateAndSensorPVQuality = PuzzlePieceFunction.ifStateNotOnOrPVnotGood(controlFunction.state, sensor.pv)(
        (PID.State.Lenses.controlValue[Double].modify(_.copy(0.0)(ValueType.DoubleValueType))) andThen
          (PID.State.Lenses.memory[Double].modify(_.reset(VariableValueFractional.variableValueFractional(Numeric.DoubleIsFractional, ValueType.DoubleValueType))))
      )
      // The conditional zeroing runs last, after PV and set point are copied, so the inputs stay
      // current even while the output is held at zero.
      val newPIDState = (pidWithPV andThen pidWithSP andThen pidWithCtrlDependingOnStateAndSensorPVQuality).apply(pid)

      import Cascade2.State.{Lenses => CL}
      // The cascade input takes the PID control value after any zeroing, so a stopped loop feeds
      // 0.0 into the cascade; the cascade output is reset under the same condition.
      val newCascade = (CL.inputControlValue[Double].set(newPIDState.controlValue) andThen
        PuzzlePieceFunction.ifStateNotOnOrPVnotGood(controlFunction.state, sensor.pv)(
          CL.output[Double].modify(_.reset(VariableValueFractional.variableValueFractional(Numeric.DoubleIsFractional, ValueType.DoubleValueType)))
        )
        ).apply(cascade)

      // Output is always re-derived here, so any direct edit to Output fields is overwritten by
      // the next construction.
      val newOutput = output.fromCascadeOutput(newCascade.output)

      new Impl(functionNode, controlFunction, sensor, params, newPIDState, newCascade, newOutput) {}
    }
  }

  object OutputGeneric {
    object Lenses {
      /**
       * A lens built from the basePump getter and the withNewBasePump setter, for any concrete
       * Output.
       */
      val basePump: Lens[Output, Pump] = Simple[Output](_.basePump)(_.withNewBasePump(_))
    }
  }

  object StateGeneric {
    /**
     * Builds the PID from the settings' PID params. The sensor starts at sensorPath with PV 0.0
     * and calibration Idle, under the default system subject. Because the state goes through
     * State.apply, a setting of sp = 7.0 reaches the PID set point at once, and the PID and
     * cascade are reset if the condition in ifStateNotOnOrPVnotGood holds.
     */
    def initial(cascade: Cascade2.State[Double], initialOutput: Output)(settings: Settings, controlFunction: ControlFunctionWithoutSP[Double], sensorPath: Path): State = {
      val pid = PID.State.initial(settings.pid.params(ValueType.DoubleValueType))(
        Initial.initialVariableValue(ValueType.DoubleValueType),
        VariableValueFractional.variableValueFractional(Numeric.DoubleIsFractional, ValueType.DoubleValueType)
      )
      State(
        FunctionNode("pH"),
        controlFunction,
        Sensor(
          VariableValue(sensorPath)(ValueType.PathValueType, SystemSubjectId.defaultImplicit),
          VariableValue(0.0)(ValueType.DoubleValueType, SystemSubjectId.defaultImplicit),
          VariableValue(PHCalibration.State.Idle)(PHCalibration.State.ValueType, SystemSubjectId.defaultImplicit)
        ),
        GenericSettings.toParams(settings),
        pid,
        cascade,
        initialOutput
      )
    }
  }
}
