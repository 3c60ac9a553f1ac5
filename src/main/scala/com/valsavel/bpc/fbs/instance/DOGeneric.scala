/*
 * Models one control piece whose immutable state bundles a sensor, setpoint params, a PID state, a
 * cascade state and an output that is derived from the cascade output. Every State is built by the
 * companion apply, and copy routes there too. apply pushes the sensor PV and the setpoint into the
 * PID, feeds the PID control value into the cascade input and rebuilds the output. When
 * ifStateNotOnOrPVnotGood applies, it also clears the PID and the cascade output. DOFunctionBlock
 * advances a state per tick, first the PID and then the cascade, through lenses. Implementers
 * supply Params, Output and the cascade instance.
 */
package com.valsavel.bpc.fbs.instance

import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.lenses.UtilityLenses
import com.renvaro.controller.utils.logging.Logger
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction.{ControlFunctionWithoutSP, FunctionNode}
import com.valsavel.bpc.fbs.api.{FunctionBlock, Nanos, PuzzlePieceFunction, PuzzlePieceState}
import com.valsavel.bpc.fbs.utils.{DurationTo, VariableValueFractional}
import com.valsavel.bpc.symbollists.DOCalibration.State.Symbol

/**
 * Function block class to simple DO control.
 *
 * This DO control simplifies the cascade. Therefore mixer and actuator / sensor are aggregated.
 *
 */
trait DOGeneric extends PuzzlePieceFunction {

  /**
   * Binds the state type that PuzzlePieceFunction expects to State.
   */
  type PPState = State

  /**
   * Being abstract, State cannot be created with new from outside. Being sealed, it can only be
   * subclassed in this file. So every instance comes from State.apply and carries normalized PID,
   * cascade and output values.
   */
  sealed abstract case class State(
                           functionNode: FunctionNode,
                           controlFunction: ControlFunctionWithoutSP[Double],
                           sensor: Sensor,
                           sensors: VariableValue[Seq[Path]],
                           params: Params,
                           pid: PID.State[Double],
                           cascade: cascadeInstance.State[Double],
                           output: Output) extends PuzzlePieceState {

    // copying goes through the companion's apply so that dependent values are recomputed
    def copy(
              functionNode: FunctionNode = functionNode,
              controlFunction: ControlFunctionWithoutSP[Double] = controlFunction,
              sensor: Sensor = sensor,
              sensors: VariableValue[Seq[Path]] = sensors,
              params: Params = params,
              pid: PID.State[Double] = pid,
              cascade: cascadeInstance.State[Double] = cascade,
              output: Output = output): State =
      State(functionNode, controlFunction, sensor, sensors, params, pid, cascade, output)
  }

  object State {

    def apply(
               functionNode: FunctionNode,
               controlFunction: ControlFunctionWithoutSP[Double],
               sensor: Sensor,
               sensors: VariableValue[Seq[Path]],
               params: Params,
               pid: PID.State[Double],
               cascade: cascadeInstance.State[Double],
               output: Output) : State = {

      import PuzzlePieceFunction._
      import VariableValueFractional.variableValueFractional

      // (re-)set PID input value and params dependent on new state
      // (re-)set PID control value and memory dependent on new state and sensor.pv
      // (re-)set cascade input value dependent on new state
      // (re-)set cascade output dependent on new state and sensor.pv

      val pidWithPV = PID.State.Lenses.input[Double].modify(_.copy(pv = sensor.pv))
      // The setpoint always comes from params.sp, so a PID state passed in with another sp is
      // overwritten.
      val pidWithSP = PID.State.Lenses.params[Double].modify(_.copy(sp = params.sp))
      // The transform runs only when ifStateNotOnOrPVnotGood applies for the control function
      // state and sensor PV. It forces the control value to 0.0 and resets the PID memory.
      val pidWithCtrlDependingOnStateAndSensorPVQuality = ifStateNotOnOrPVnotGood(controlFunction.state, sensor.pv) {
        PID.State.Lenses.controlValue[Double].modify( _.copy(value = 0.0)(ValueType.DoubleValueType) ) andThen
          PID.State.Lenses.memory[Double].modify( _.reset )
      }
      // The steps apply left to right to the given pid, so any reset happens after PV and SP have
      // been written.
      val newPIDState = (pidWithPV andThen pidWithSP andThen pidWithCtrlDependingOnStateAndSensorPVQuality)( pid )

      // The cascade input takes the already normalized PID control value, so it is 0.0 whenever
      // the reset above applied. The cascade output reset uses the same condition.
      val newCascade = (
        (cascadeInstance.State.Lenses.inputControlValue[Double].set(newPIDState.controlValue)) andThen
          ifStateNotOnOrPVnotGood(controlFunction.state, sensor.pv) {
            (cascadeInstance.State.Lenses.output[Double].modify(_.reset))
          }
      )(cascade)

      // The output is always derived from the new cascade output.
      val newOutput = output.fromCascadeOutput( newCascade.output )
      // The empty body creates an anonymous subclass of the private Impl, which is the only
      // concrete State.
      new Impl(functionNode, controlFunction, sensor, sensors, params, newPIDState, newCascade, newOutput) {}
    }

    private[this] class Impl(
                              functionNode: FunctionNode,
                              controlFunction: ControlFunctionWithoutSP[Double],
                              sensor: Sensor,
                              sensors: VariableValue[Seq[Path]],
                              params: Params,
                              pid: PID.State[Double],
                              cascade: cascadeInstance.State[Double],
                              output: Output)
      extends State(functionNode, controlFunction, sensor, sensors, params, pid, cascade, output)

    object Lenses {
      import monocle.macros.GenLens
      /**
       * GenLens updates through copy, so setting any field with these lenses reruns State.apply
       * and renormalizes the state.
       */
      val output = GenLens[State](_.output)
      val pid = GenLens[State](_.pid)
      val cascade = GenLens[State](_.cascade)
    }
  }

  case class Sensor(
                     hardware: VariableValue[Path],
                     pv: VariableValue[Double],
                     calibrationState: VariableValue[Symbol]
                   )

  /**
   * Implementers choose their own Params type; this trait only reads sp.
   */
  type Params <: GenericParams
  trait GenericParams {
    def sp: VariableValue[Double]
  }

  /**
   * The cascade state and output types depend on this value, so every State is bound to this one
   * cascade instance.
   */
  val cascadeInstance: CascadeType
  type CascadeType <: Cascade

  type Output <: OutputGeneric
  trait OutputGeneric {
    def mixer: Mixer
    def fromCascadeOutput(cascade: cascadeInstance.Output[Double]): Output
    def withMixer(newMixer: Mixer): Output
  }
  object OutputGeneric {
    object Lenses {
      import UtilityLenses.Simple
      /**
       * Updates the mixer through the implementer's withMixer, so the new Output is whatever that
       * method builds.
       */
      val mixer = Simple[Output](_.mixer)(_.withMixer(_))
    }
  }

  case class Mixer(
                    hardware: VariableValue[Path],
                    actuatorItemName: VariableValue[String],
                    o2: VariableValue[Double],
                    flow: VariableValue[Double]
                  )
  object Mixer {
    object Lenses {
      import monocle.macros.GenLens
      val flow = GenLens[Mixer](_.flow)
    }
  }

  /**
   * These are the bounds passed to the PID for its control output, from 0 to 100.
   */
  final val minControlOut: Double = 0
  final val maxControlOut: Double = 100

  final class DOFunctionBlock(implicit logger: Logger) extends FunctionBlock[State] {

    /**
     * Being a def, it creates a new PID on every access, once per advance call.
     */
    private[this] def pid = {
      import VariableValueFractional.variableValueFractional
      new PID[Double](
        minControlOut = VariableValue(minControlOut)(ValueType.DoubleValueType),
        maxControlOut = VariableValue(maxControlOut)(ValueType.DoubleValueType)
      )(ValueType.DoubleValueType, DurationTo.Double, variableValueFractional, logger)
    }

    private[this] def cascadeFB = cascadeInstance.createCascadeFunctionBlock[Double]

    /**
     * The order matters. Setting the advanced PID back through the lens reruns apply, so the
     * cascade is advanced with its input already set. For example, if the PID yields 42, the
     * cascade input is 42 before cascadeFB.advance runs.
     */
    override def advance(tNanos: Nanos)(state: State): State = {
      import StateTransform._
      (
        advancePID(tNanos) andThen
          advanceCascade(tNanos)
        ) (state)
    }
    private[this] object StateTransform {
      type Fct = State => State
      /**
       * Each method returns a State => State transform for composition in advance.
       */
      def advancePID(tNanos: Nanos): Fct = State.Lenses.pid.modify( pid.advance(tNanos)(_) )(_)
      def advanceCascade(tNanos: Nanos): Fct = State.Lenses.cascade.modify( cascadeFB.advance(tNanos)(_) )(_)
    }
  }
}
