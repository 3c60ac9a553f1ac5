/*
 * Runs an antifoam controller as a function block: on each tick, `advance` reads the foam sensor,
 * the pump's reported state and the current pump command through lenses, then steps a small state
 * machine. The states are Idle, Active and Pause, and Off is left unchanged. The results are
 * written back as pure transformations of the block State: the pump Start command, the stored
 * antifoam state, the pause start time and the last-acted timestamp. The companion object defines
 * the nested State, settings conversion, the lenses, the initial State, and an adaption that
 * forces the block Off while the pump is calibrating or priming.
 */
package com.valsavel.bpc.fbs.instance

import com.renvaro.controller.common.informationmodel.imaccess.{Adaption, InitialVariableValue}
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, Quality, State => CState}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction.FunctionNode
import com.valsavel.bpc.fbs.api._
import com.valsavel.bpc.realm.BpcDeviceRealm
import com.valsavel.bpc.symbollists.AntifoamState
import org.joda.time.DateTime.now
import com.valsavel.bpc.symbollists.PumpSymbollists
import com.valsavel.bpc.symbollists.PumpState

final class Antifoam[V: ValueType] extends FunctionBlock[Antifoam.State] {
  /**
   * Returns a new State and never mutates the input. Every value is read from the incoming state
   * before any transformation runs. The three transformations are then applied in a fixed order:
   * command override, then state change, then last-acted.
   */
  def advance(tNanos: Nanos)(state: Antifoam.PPState): Antifoam.PPState = {
    import Antifoam.Lenses.{antifoamStateLens, pauseStartLens, refractoryPeriodLens, pumpCmdLens, sensorPVLens, pumpStateLens, memLens, lastActedLens}
    import Antifoam.Memory

    def memAFStateAndPauseLens = memLens composeLens Memory.antifoamStateAndPauseStartLens

    // Holds the tNanos value recorded when Pause was entered. It is cleared again on the
    // transition to Idle.
    val pauseOpt: Option[VariableValue[Nanos]] = pauseStartLens.get(state)
    val pumpCmd: Cmd.Symbol = pumpCmdLens.get(state).value
    val pumpState: PumpState.Symbol = pumpStateLens.get(state).value
    val sensorDetectedFoam: Boolean = sensorPVLens.get(state).value
    val oldAntifoamState: AntifoamState.Symbol = antifoamStateLens.get(state).value
    // refractory period is given in minutes
    val refractoryPeriod: Nanos = (refractoryPeriodLens.get(state).value * 60 * 1e9).toLong

    // A def, so `pauseOpt.get` runs only inside the Pause guard. Evaluating it eagerly would throw
    // NoSuchElementException in states where no pause start is stored.
    def timePassedSincePauseStart = tNanos - pauseOpt.get.value

    // Idle goes to Active on foam. Active goes to Pause once the pump is neither running
    // Continuous nor being commanded Start. Pause goes to Idle after the refractory period. For
    // example, a pause start of 10e9 ns and a refractory period of 1 minute (60e9 ns) give Idle at
    // tNanos = 70e9. Anything else, including Off, keeps the old state.
    val newAntifoamState: AntifoamState.Symbol = oldAntifoamState match {
      case AntifoamState.Idle if sensorDetectedFoam =>
        AntifoamState.Active
      case AntifoamState.Active if pumpState != PumpState.Continuous && pumpCmd != Cmd.Start =>
        AntifoamState.Pause
      case AntifoamState.Pause if timePassedSincePauseStart >= refractoryPeriod =>
        AntifoamState.Idle
      case _ =>
        oldAntifoamState
    }

    // When the pump already reports Continuous and the output still says Start, the command is
    // reset to Nothing, so Start is held only until the pump responds. This runs before
    // stateTransformation, so a Start written on entering Active in the same tick is not undone.
    val pumpCommandOverrideTransformation: Antifoam.PPState => Antifoam.PPState =
                                            if (Cmd.Start == pumpCmd && PumpState.Continuous == pumpState )
                                            pumpCmdLens.set(VariableValue(Cmd.Nothing))(_)
                                            else (s: Antifoam.PPState) => s

    // Uses wall-clock `now()`, not tNanos. It stamps on every tick whose new state is Active, not
    // only on entry.
    val lastActedTransformation: Antifoam.PPState => Antifoam.PPState =
                                            if (AntifoamState.Active  == newAntifoamState )
                                            lastActedLens.set(VariableValue(now()))(_)
                                            else (s: Antifoam.PPState) => s

    // An unchanged state writes nothing. Entering Active also sets the pump command to Start.
    // Entering Idle clears the pause start and entering Pause records tNanos, both in one memory
    // write so the two fields stay consistent.
    val stateTransformation: Antifoam.PPState => Antifoam.PPState = (oldAntifoamState, newAntifoamState) match {
      case (oldState, newState) if oldState == newState =>
        (s: Antifoam.PPState) => s
      case (_, AntifoamState.Active) =>
        (pumpCmdLens.set(VariableValue(Cmd.Start))(_: Antifoam.PPState)) andThen
        (antifoamStateLens.set(VariableValue(newAntifoamState))(_))
      case (AntifoamState.Off, _) =>
        antifoamStateLens.set(VariableValue(newAntifoamState))(_)
      case (_, AntifoamState.Idle) =>
        memAFStateAndPauseLens.set((VariableValue(newAntifoamState), None))(_)
      case (_, AntifoamState.Pause) =>
        memAFStateAndPauseLens.set((VariableValue(newAntifoamState), Some(VariableValue(tNanos))))(_)
    }

    (pumpCommandOverrideTransformation andThen
     stateTransformation andThen
     lastActedTransformation)(state)
  }
}

/**
 * Companion holding the State tree, settings, lenses, adaption and initial-state builder used by
 * the class above.
 */
object Antifoam extends PuzzlePieceFunction {
  type PPState = Antifoam.State
  private[Antifoam] val milliSecondsToNanosecondsFactor = 1e6.toDouble

  import monocle.Lens
  import monocle.macros.GenLens
  import scalaz.Functor

  /**
   * Flat Double view of the parameters; `params` wraps each one in a VariableValue, and
   * `Settings.fromState` unwraps them in the same field order.
   */
  case class Settings(fsp: Double, vsp: Double, refractoryPeriod: Double, delay: Double, threshold: Double) extends PuzzlePieceSettings {
    def params = Params(fsp = VariableValue(fsp), vsp = VariableValue(vsp), refractoryPeriod = VariableValue(refractoryPeriod), delay = VariableValue(delay),
      threshold = VariableValue(threshold))
  }
  object Settings {
    def fromState(state: State): Settings ={
      Settings(state.params.fsp.value, state.params.vsp.value, state.params.refractoryPeriod.value, state.params.delay.value, state.params.threshold.value)
    }
  }

  case class Inputs(sensor1: Inputs.Sensor1,
                    pump1: Inputs.Pump1)

  case class Params(fsp: VariableValue[Double],
                    vsp: VariableValue[Double],
                    refractoryPeriod: VariableValue[Double],
                    delay: VariableValue[Double],
                    threshold: VariableValue[Double])

  case class Outputs(pump1: Outputs.Pump1)

  /**
   * State carried between ticks; pauseStartNanosOpt is meaningful only while antifoamState is
   * Pause.
   */
  case class Memory(antifoamState: VariableValue[AntifoamState.Symbol],
                    pauseStartNanosOpt: Option[VariableValue[Nanos]],
                    lastActed: VariableValue[org.joda.time.DateTime])

  object Inputs {
    case class Sensor1(hardware: VariableValue[Path],
                       pv: VariableValue[Boolean])
    
    case class Pump1(hardware: VariableValue[Path],
                     state: VariableValue[PumpState.Symbol],
                     pumpCalibrationAndPrimingState: VariableValue[PumpSymbollists.State.Symbol])
  }

  object Outputs {
    case class Pump1(hardware: VariableValue[Path],
                     actuatorItemName: VariableValue[String],
                     cmd: VariableValue[Cmd.Symbol])
  }

  object Memory {
    type AFStateAndPauseStart = Tuple2[VariableValue[AntifoamState.Symbol], Option[VariableValue[Nanos]]]
    // Reads and writes the antifoam state and the pause start together
    private[Antifoam] val antifoamStateAndPauseStartLens: Lens[Memory, AFStateAndPauseStart] = new Lens[Memory, AFStateAndPauseStart] {
      def get(m: Memory): AFStateAndPauseStart = (m.antifoamState, m.pauseStartNanosOpt)

      def set(t: AFStateAndPauseStart): Memory => Memory =
        m => m.copy(antifoamState = t._1, pauseStartNanosOpt = t._2)

      // Applies f to the current pair and maps the functor result back into m through set, so both
      // fields change together.
      def modifyF[F[_]: Functor](f: AFStateAndPauseStart => F[AFStateAndPauseStart])(m: Memory): F[Memory] =
        Functor[F].map(f(get(m)))(t => set(t)(m))

      // Same as modifyF with the identity functor: read the pair, transform it, write both fields
      // back.
      def modify(f: AFStateAndPauseStart => AFStateAndPauseStart): Memory => Memory =
        m => set(f(get(m)))(m)
    }
  }

  //  Lenses for those parameters in State, which are used in the business logic of this class.
  object Lenses {
    /**
     * Each lens composes GenLens steps down the nested case classes; for example pumpCmdLens walks
     * State.outputs.pump1.cmd.
     */
    private[this] type StateLens[B] = Lens[PPState, B]

    private[this] type VV[X] = VariableValue[X]
    private[instance] val pauseStartLens:        StateLens[Option[VV[Nanos]]] = GenLens[State](_.memory) composeLens GenLens[Memory](_.pauseStartNanosOpt)
    private[instance] val sensorPVLens:          StateLens[VV[Boolean]]       = GenLens[State](_.inputs) composeLens GenLens[Inputs](_.sensor1) composeLens GenLens[Inputs.Sensor1](_.pv)
    private[instance] val antifoamStateLens:     StateLens[VV[AntifoamState.Symbol]]    = GenLens[State](_.memory) composeLens GenLens[Memory](_.antifoamState)
    private[instance] val refractoryPeriodLens:  StateLens[VV[Double]]        = GenLens[State](_.params) composeLens GenLens[Params](_.refractoryPeriod)
    private[instance] val pumpCmdLens:           StateLens[VV[Cmd.Symbol]]    = GenLens[State](_.outputs) composeLens GenLens[Outputs](_.pump1) composeLens GenLens[Outputs.Pump1](_.cmd)
    private[instance] val pumpStateLens:         StateLens[VV[PumpState.Symbol]]  = GenLens[State](_.inputs) composeLens GenLens[Inputs](_.pump1) composeLens GenLens[Inputs.Pump1](_.state)
    private[instance] val lastActedLens:         StateLens[VV[org.joda.time.DateTime]] = GenLens[State](_.memory) composeLens GenLens[Memory](_.lastActed)
    private[instance] val memLens:               StateLens[Memory]            = GenLens[State](_.memory)
  }

  /**
   * Watches the pump's calibration/priming state and rewrites the block's own state field in
   * response.
   */
  def stateOffWhenCalibratingOrPrimingAdaption: Adaption[State, VariableValue[PumpSymbollists.State.Symbol], VariableValue[CState.Symbol]] =
    new Adaption[State, VariableValue[PumpSymbollists.State.Symbol], VariableValue[CState.Symbol]] {
      def sourceLens: Lens[State, VariableValue[PumpSymbollists.State.Symbol]] =
        GenLens[State](_.inputs) composeLens GenLens[Inputs](_.pump1) composeLens GenLens[Inputs.Pump1](_.pumpCalibrationAndPrimingState)

      def targetLens: Lens[State, VariableValue[CState.Symbol]] = GenLens[State](_.state)

      // Only the new source value matters. Idle leaves the block state as it is, without restoring
      // it. Any other value maps it to Off while keeping the VariableValue's other data, using the
      // state's own subject id.
      def adaptFct(oldSourceValue: VariableValue[PumpSymbollists.State.Symbol],
                   newSourceValue: VariableValue[PumpSymbollists.State.Symbol]): VariableValue[CState.Symbol] => VariableValue[CState.Symbol] =
        state =>
          newSourceValue.value match {
            case PumpSymbollists.State.Idle =>
              state
            case _ =>
              state.map(_ => CState.Off)(CState.ValueType, state.subjectIdImplicit)
          }
    }

  /**
   * pv, cmd and state are the block's own interface values; the other fields group its inputs,
   * parameters, outputs and memory.
   */
  case class State(pv: VariableValue[Boolean],
                   cmd: VariableValue[Cmd.Symbol],
                   state: VariableValue[CState.Symbol],
                   inputs: Inputs,
                   params: Params,
                   outputs: Outputs,
                   memory: Memory,
                   functionNode: FunctionNode) extends PuzzlePieceState

  object State {

    /**
     * Builds a State with the block and antifoam both Off and no pause start. Sensor pv, pump
     * state and lastActed are marked BadWaitingForInitialData until real values arrive. The
     * calibration state starts Idle, so the adaption does not force Off at startup.
     */
    def initial(pumpPath: Path, sensorPath : Path, params: Params) = {

      import Quality._

      val pv = VariableValue(false, quality = BadWaitingForInitialData)
      val cmd = VariableValue(Cmd.Nothing: Cmd.Symbol)
      val state = VariableValue(CState.Off: CState.Symbol)

      val sensor1 = Inputs.Sensor1(
        hardware = VariableValue(sensorPath),
        pv = VariableValue(false, quality = BadWaitingForInitialData)
      )

      val pump1 = Inputs.Pump1(
        hardware = VariableValue(pumpPath),
        state = VariableValue(PumpState.Off, quality = BadWaitingForInitialData),
        pumpCalibrationAndPrimingState = InitialVariableValue(PumpSymbollists.State.Idle)
      )

      val inputs = Inputs(sensor1, pump1)

      val outputs = Outputs(
        pump1 = Outputs.Pump1(
          hardware = VariableValue(pumpPath),
          actuatorItemName = VariableValue("Pump 3b"),
          cmd = VariableValue(Cmd.Nothing: Cmd.Symbol)
        )
      )

      val memory = Memory(
        antifoamState = VariableValue(AntifoamState.Off),
        pauseStartNanosOpt = None,
        lastActed = VariableValue(now(), quality = BadWaitingForInitialData)
      )

      State(pv, cmd, state, inputs, params, outputs, memory, FunctionNode(BpcDeviceRealm.Antifoam.AntifoamElement.nameAsString))
    }
  }
}
