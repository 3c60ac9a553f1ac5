/*
 * Drives a pump's calibration and priming workflows as a state machine whose state symbol lives
 * inside the pump's calibration-and-priming data. internalHandlingForState maps the current state,
 * plus an optional SubInput, to a state transform. A plain evaluation (no SubInput) reacts to the
 * written command and pump variables, advances the state and may issue a SubAction.
 * interpretSubActionFuture carries each SubAction out as an ordered chain of writes and waits on
 * the information model. The SubInput its future yields is the one that the follow-up state
 * matches on. SubInputs arriving in any other state are only logged as ignored.
 */
package com.valsavel.bpc.pump

import akka.actor.{ActorRef, ActorRefFactory}
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.auth.{SubjectId, SystemSubjectId}
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor
import com.renvaro.controller.common.informationmodel.imaccess.common.data.SubordinateControlFunction
import com.renvaro.controller.common.informationmodel.symbollists.{Availability, Cal, Cmd, State => RENVAROState}
import com.renvaro.controller.common.informationmodel.variables.{SymbolList, VariableValue}
import com.renvaro.controller.common.synchronization.InternalWriteConfirmation.Result
import com.renvaro.controller.common.synchronization.combinator.WaitFor
import com.renvaro.controller.utils.logging.Logger
import com.renvaro.controller.utils.time.nowUTC
import com.renvaro.controller.utils.types.ADT
import com.valsavel.bpc.hal.common.HardwareIMStateMachine
import com.valsavel.bpc.informationmodel.IMStateMachine
import com.valsavel.bpc.pump.api.CalibrationUtils
import com.valsavel.bpc.pump.api.data.PumpData
import com.valsavel.bpc.pump.api.paths.PumpPaths
import com.valsavel.bpc.symbollists.{DispenseMode, PumpState, PumpSymbollists, PumpType}
import com.valsavel.bpc.synch.mappings.PumpMappings
import com.valsavel.bpc.synch.paths.internal
import com.valsavel.bpc.utils.OnlyIfFuture
import monocle.Lens
import monocle.macros.GenLens

import scala.concurrent.{ExecutionContext, Future}

final case class PumpStateMachine(params: IMAccessActor.Parameters[PumpData], halPaths: PumpPaths, logger: Logger)
    extends HardwareIMStateMachine[PumpData, PumpSymbollists.State.Symbol, PumpType.Symbol](params) {

  import HardwareIMStateMachine.waitForTimeStampChange

  /**
   * Internal paths for the same pump, built from the HAL position, drawer and pump indices.
   * Sub-actions write through these paths, while some waits observe halPaths directly (FlowSPMax,
   * State).
   */
  private[this] val iimPaths = new internal.PumpPaths(halPaths.position, halPaths.drawerIndex, halPaths.pumpIndex)

  /**
   * Completion signals of sub-actions. Each state that waits for one matches it by case, and every
   * other SubInput falls to unchangedFor.
   */
  sealed trait SubInput extends ADT

  object SubInput {
    /**
     * Produced by stopPump once the pump State reads Off. Initializing and Priming.StoppingPump
     * wait for it.
     */
    case object PumpNowStopped extends SubInput
    /**
     * Produced by WriteTubeIDAndWaitForFSPMaxChange. PrepareSetupPriming waits for it.
     */
    case object FSPMaxCalculated extends SubInput
    /**
     * Produced after priming or calibration dispensing is started and the HAL State gets a newer
     * timestamp.
     */
    case object NowPumping extends SubInput
    /**
     * Carries the subject of the Finish command, so the later move to CleaningUp is attributed to
     * that subject rather than to the system.
     */
    case class Finished(cmdSubjectId: SubjectId) extends SubInput
    /**
     * Produced by each of the restore sub-actions. CleaningUp waits for it before returning to
     * Idle.
     */
    case object OriginalModeRestored extends SubInput
  }

  /**
   * Asynchronous work requested by a transition and interpreted by interpretSubActionFuture. Case
   * classes carry snapshots of the values taken when the action was issued.
   */
  sealed trait SubAction extends ADT

  object SubAction {
    case object StopPump extends SubAction
    /**
     * Used after a finished calibration: it cancels the hardware calibration instead of sending
     * Stop, then writes back the captured dispense mode.
     */
    case class StopPumpAndRestoreCalStateAndOriginalMode(originalMode: VariableValue[DispenseMode.Symbol])
        extends SubAction

    /**
     * Used when priming is cancelled: it stops the pump first, then writes back the mode.
     */
    case class StopPumpAndRestoreOriginalMode(originalMode: VariableValue[DispenseMode.Symbol]) extends SubAction
    /**
     * Used when a finished priming is dismissed: the pump is already expected to be off, so it
     * only waits for Off before writing the mode.
     */
    case class RestoreOriginalMode(originalMode: VariableValue[DispenseMode.Symbol]) extends SubAction
    /**
     * Holds the whole pump data at the moment calibration was cancelled. Its last* fields supply
     * the tube ID, FCal and CalRes1 to put back.
     */
    case class RestoreAfterCancellation(pumpData: PumpData) extends SubAction
    /**
     * Holds the pump data whose current tube inner diameters are written to the hardware.
     */
    case class WriteTubeIDAndWaitForFSPMaxChange(pumpData: PumpData) extends SubAction
    /**
     * fsp and vsp are converted to Float when written.
     */
    case class PrepareAndStartPriming(fsp: VariableValue[Double], vsp: VariableValue[Double]) extends SubAction

    case class PrepareAndStartDispensing(fsp: VariableValue[Double], vsp: VariableValue[Double]) extends SubAction

    /**
     * The three measurements feed CalibrationUtils.volumeWithDensity. cmdSubjectId is passed
     * through unchanged into SubInput.Finished.
     */
    case class CalculateCalRefAndFinishCalibration(
        initialWeight: VariableValue[Double],
        finalWeight: VariableValue[Double],
        mediumDensity: VariableValue[Double],
        cmdSubjectId: SubjectId
    ) extends SubAction
  }

  // Lenses into the calibration and priming part of the pump state
  private[this] object Lenses {
    /**
     * Focuses the CalibrationAndPriming section of the pump sub-state. The other lenses below
     * build on it.
     */
    val calAndPriming: Lens[State, PumpData.MainMode.CalibrationAndPriming] =
      StateMachineLenses.subState ^|-> PumpData.Lens.calibrationAndPriming

    /**
     * Reads or sets only the command symbol, leaving the VariableValue wrapper's other fields
     * untouched.
     */
    val cmd: Lens[State, PumpSymbollists.Cmd.Symbol] =
      calAndPriming ^|-> PumpData.MainMode.CalibrationAndPriming.Lenses.cmd ^|-> StateMachineLenses.varValueValue

    /**
     * Process value of the volume control function. Transitions reset it to 0.0 before priming or
     * dispensing starts and after a Finish command.
     */
    val vpv: Lens[State, VariableValue[Double]] =
      StateMachineLenses.subState ^|-> PumpData.Lens.volume ^|->
        GenLens[PumpData.MainMode.Regular.Volume](_.controlFunction) ^|-> SubordinateControlFunction.Lenses.pv

    /**
     * Flow setpoint used by calibration dispensing and by stand-alone priming. It is filled from
     * the regular-mode control function's sp in SetupInitialWeight.
     */
    val fsp: Lens[State, VariableValue[Double]] =
      calAndPriming ^|-> PumpData.MainMode.CalibrationAndPriming.Lenses.fsp

    val lastFCal: Lens[State, VariableValue[Double]] =
      calAndPriming ^|-> GenLens[PumpData.MainMode.CalibrationAndPriming](_.lastFCal)

    val lastCalRes: Lens[State, VariableValue[Double]] =
      calAndPriming ^|-> GenLens[PumpData.MainMode.CalibrationAndPriming](_.lastCalRes1)

    val lastSmallTubeID: Lens[State, VariableValue[com.valsavel.bpc.symbollists.SmallTubeID.Symbol]] =
      calAndPriming ^|-> GenLens[PumpData.MainMode.CalibrationAndPriming](_.lastSmallTubeInnerDiameter)

    val lastBigTubeID: Lens[State, VariableValue[com.valsavel.bpc.symbollists.BigTubeID.Symbol]] =
      calAndPriming ^|-> GenLens[PumpData.MainMode.CalibrationAndPriming](_.lastBigTubeInnerDiameter)
  }

  /**
   * The state machine's own state is stored in the calibration-and-priming data, so every state
   * change goes through this lens.
   */
  protected[this] val stateLens = Lenses.calAndPriming ^|-> PumpData.MainMode.CalibrationAndPriming.Lenses.state

  protected[this] val stateSymbolLens = stateLens ^|-> StateMachineLenses.varValueValue

  /**
   * Pump type symbol that the base class receives as its hardware discriminator.
   */
  protected[this] val hwDiscriminatorLens = GenLens[State](_.subState.pumpType) ^|-> StateMachineLenses.varValueValue

  /**
   * Calculated availability symbol. Transitions out of Idle/Error also check it directly against
   * Installed.
   */
  protected[this] val availabilityLens = StateMachineLenses.subState ^|-> GenLens[PumpData](_.calculatedAvailable) ^|-> StateMachineLenses.varValueValue

  protected[this] val idleState = PumpSymbollists.State.Idle

  protected[this] val errorState = PumpSymbollists.State.Error

  /**
   * CleaningUp is the only cancelling state. Both cancel paths and both finish paths end there.
   */
  protected[this] val cancellingStates: Set[PumpSymbollists.State.Symbol] = Set(
    PumpSymbollists.State.CleaningUp
  )

  /**
   * Extends the base set with the two states where a workflow has finished but not yet been
   * dismissed.
   */
  override protected[this] lazy val statesWhereHwCanBeRemovedWithoutError = defaultStatesWhereHwCanBeRemovedWithoutError +
    PumpSymbollists.State.Calibration.Finishing +
    PumpSymbollists.State.Priming.Finished

  /**
   * Pure transform: sets the command symbol back to Nothing and issues no actions.
   */
  protected[this] val setCmdToNothing: StateTransform = inState => {
    StateAndActions.pure(Lenses.cmd.set(PumpSymbollists.Cmd.Nothing)(inState))
  }

  /**
   * Two independent checks run in sequence on the evolving state, so each sees the state left by
   * the one before.
   */
  protected[this] val allowCanceling: StateTransform = inState =>
    StateAndActions.pure(inState) andThen
      onlyIf(s => {
        (PumpSymbollists.State.isCalibration(stateSymbolLens.get(s)) &&
          Lenses.cmd.get(s) == PumpSymbollists.Cmd.Calibration.Cancel)
      }) { s =>
        // The snapshot taken here still holds the last* values remembered when calibration
        // started, which is what the restore writes back.
        issueSubAction(SubAction.RestoreAfterCancellation(s.subState))(s) andThen
          advanceStateTo(PumpSymbollists.State.CleaningUp)
      } andThen
      onlyIf(s => {
        (PumpSymbollists.State.isPriming(stateSymbolLens.get(s)) &&
          Lenses.cmd.get(s) == PumpSymbollists.Cmd.Priming.Cancel)
      }) { s =>
        StateAndActions.pure(s) andThen
          // Reads dispenseMode from the state at this point, so the mode restored is the one
          // recorded in the pump data, not a value set by priming.
          issueSubActionByState(s1 => SubAction.StopPumpAndRestoreOriginalMode(s1.subState.dispenseMode)) andThen
          advanceStateTo(PumpSymbollists.State.CleaningUp)
      }

  /**
   * Restarts the mappings only when the pump type is known. With PumpType.Unknown, the transform
   * does nothing.
   */
  protected[this] val handleStateMachineControlledMappingsStopped = {
    onlyIf(_.subState.pumpType.value != PumpType.Unknown)(
      StateAndActions.actions(
        Action.StartStateMachineControlledMappings(
          PumpMappings.stateMachineControlledMappings(
            halPaths.position,
            halPaths.drawerIndex,
            halPaths.pumpIndex
          )
        )
      )
    )
  }

  /**
   * The result is a transform, not a new state. Passing None asks for a regular evaluation, while
   * Some carries a finished sub-action's result. Every state handles None and Some, so the match
   * on state covers all listed symbols.
   */
  protected[this] def internalHandlingForState(
      state: PumpSymbollists.State.Symbol,
      subInputOpt: Option[SubInput]
  ): StateTransform = {

    // Used where a state waits only for a SubInput: regular evaluations leave it untouched.
    val unchangedForNonSubInput: StateTransform = inState => StateAndActions.pure(inState)

    // Keeps the state and only emits a warning naming the unexpected SubInput and the current
    // state symbol.
    def unchangedFor(subInput: SubInput): StateTransform =
      inState =>
        StateAndActions.actions(
          Action.Log.Warn(s"Ignoring sub-input $subInput at ${stateSymbolLens.get(inState)}.")
        )(inState)

    // Shorthand for states whose only regular transition is one command to one target state.
    def onCmdAdvanceTo(onCmd: PumpSymbollists.Cmd.Symbol, toState: PumpSymbollists.State.Symbol): StateTransform =
      onlyIf(Lenses.cmd.get(_) == onCmd)(
        advanceStateTo(toState)
      )

    import SubInput._

    state match {

      // Both starts require Availability.Installed. For example, with cmd = Calibration.Start,
      // Installed and defaultState On, the pump is logged and stopped, the state becomes
      // Calibration.Initializing and the mappings are paused. When PumpNowStopped arrives, the
      // state moves on to CollectingTubingAndMediumData.
      case PumpSymbollists.State.Idle | PumpSymbollists.State.Error =>
        subInputOpt match {
          case None =>
            inState =>
              {
                StateAndActions.pure(inState) andThen
                  onlyIf(s => {
                    Lenses.cmd.get(s) == PumpSymbollists.Cmd.Calibration.Start &&
                    s.subState.calculatedAvailable.value == Availability.Installed
                  }) { s =>
                    // Copies the current calibration values into their last* fields before
                    // anything changes, so a later cancellation can restore them.
                    StateAndActions.pure(
                      Lenses.calAndPriming
                        .set(s.subState.calibrationAndPriming.rememberCalibrationValuesAsLastCalibrationValues)(s)
                    ) andThen { inStateWithRememberedCalibrationValues =>
                      locally {
                        // A running pump is stopped first and the workflow waits in Initializing
                        // for PumpNowStopped. A pump that is not On skips that state.
                        if (inStateWithRememberedCalibrationValues.subState.defaultState.value == RENVAROState.On) {
                          StateAndActions.actions(
                            Action.Log.Info("Pump is on. Turning it off."),
                            Action.Sub(SubAction.StopPump)
                          )(inStateWithRememberedCalibrationValues) andThen
                            advanceStateTo(PumpSymbollists.State.Calibration.Initializing)

                        } else
                          advanceStateTo(PumpSymbollists.State.Calibration.CollectingTubingAndMediumData)(inStateWithRememberedCalibrationValues)
                      } andThen
                        // Runs after either branch, so the mappings stay paused for the whole
                        // workflow. CleaningUp resumes them on its way back to Idle.
                        StateAndActions.actions(
                          Action.PauseStateMachineControlledMappings
                        )
                    }
                  } andThen
                  // Checked after the calibration branch, but the command cannot equal both
                  // symbols, so at most one of the two starts fires per evaluation.
                  onlyIf(s =>
                    (Lenses.cmd
                      .get(s) == PumpSymbollists.Cmd.Priming.Setup && s.subState.calculatedAvailable.value == Availability.Installed)) {
                    s =>
                      locally {
                        // Same stop-first pattern as calibration. Here the wait happens in
                        // Priming.StoppingPump.
                        if (s.subState.defaultState.value == RENVAROState.On) {
                          StateAndActions.actions(
                            Action.Log.Info("Pump is on. Turning it off."),
                            Action.Sub(SubAction.StopPump)
                          )(s) andThen
                            advanceStateTo(PumpSymbollists.State.Priming.StoppingPump)

                        } else
                          advanceStateTo(PumpSymbollists.State.Priming.Setup)(s)
                      } andThen
                        StateAndActions.actions(
                          Action.PauseStateMachineControlledMappings
                        )
                  }
              }

          case Some(subInput) =>
            unchangedFor(subInput)

        }

      // Leaves only on OriginalModeRestored, which every restore sub-action yields. Mappings are
      // continued before the state returns to Idle.
      case PumpSymbollists.State.CleaningUp =>
        subInputOpt match {
          case None =>
            unchangedForNonSubInput
          case Some(OriginalModeRestored) =>
            inState =>
              StateAndActions(inState)(Action.ContinueStateMachineControlledMappings) andThen
                advanceStateTo(PumpSymbollists.State.Idle)
          case Some(subInput) =>
            unchangedFor(subInput)
        }

      case PumpSymbollists.State.Calibration.Initializing =>
        subInputOpt match {
          case None =>
            unchangedForNonSubInput
          case Some(PumpNowStopped) =>
            inState =>
              StateAndActions.actions(
                Action.Log.Info("Pump state machine initializing therefore pump was stopped.")
              )(inState) andThen advanceStateTo(PumpSymbollists.State.Calibration.CollectingTubingAndMediumData)
          case Some(subInput) =>
            unchangedFor(subInput)
        }

      // The tube ID snapshot is taken from the state at the moment the command is seen.
      case PumpSymbollists.State.Calibration.CollectingTubingAndMediumData =>
        subInputOpt match {
          case None =>
            onlyIf(Lenses.cmd.get(_) == PumpSymbollists.Cmd.Calibration.ContinueToPrepareSetupPriming)(
              inState =>
                issueSubAction(SubAction.WriteTubeIDAndWaitForFSPMaxChange(inState.subState))(inState) andThen
                  advanceStateTo(PumpSymbollists.State.Calibration.PrepareSetupPriming)
            )
          case Some(subInput) =>
            unchangedFor(subInput)
        }

      case PumpSymbollists.State.Calibration.PrepareSetupPriming =>
        subInputOpt match {
          case None =>
            unchangedForNonSubInput
          case Some(FSPMaxCalculated) =>
            advanceStateTo(PumpSymbollists.State.Calibration.SetupPriming)
          case Some(subInput) =>
            unchangedFor(subInput)
        }

      case PumpSymbollists.State.Calibration.SetupPriming =>
        subInputOpt match {
          case None =>
            // Calibration priming runs at flowRegularMode.max, the value that
            // WriteTubeIDAndWaitForFSPMaxChange waited for, not at the calibration fsp.
            onlyIf(Lenses.cmd.get(_) == PumpSymbollists.Cmd.Calibration.StartPriming)(
              inState => {
                // vpv is reset in the new state, while the sub-action's setpoints are read from
                // inState, which is unaffected by the reset.
                StateAndActions.pure(Lenses.vpv.set(VariableValue(0.0))(inState)) andThen
                  issueSubAction(
                    SubAction.PrepareAndStartPriming(
                      inState.subState.flowRegularMode.max,
                      inState.subState.calibrationAndPriming.vsp
                    )
                  ) andThen
                  advanceStateTo(PumpSymbollists.State.Calibration.StartingPriming)
              }
            )
          case Some(subInput) =>
            unchangedFor(subInput)
        }

      case PumpSymbollists.State.Calibration.StartingPriming =>
        subInputOpt match {
          case None =>
            unchangedForNonSubInput
          case Some(NowPumping) =>
            advanceStateTo(PumpSymbollists.State.Calibration.Priming)
          case Some(subInput) =>
            unchangedFor(subInput)
        }

      // The two checks run in order: if the pump is already Off the state first becomes
      // PrimingDone, and a ContinueToFinish command in the same pass still moves on to
      // SetupInitialWeight.
      case PumpSymbollists.State.Calibration.Priming =>
        subInputOpt match {
          case None =>
            inState =>
              onlyIf(_.subState.pumpState.value == PumpState.Off)(
                advanceStateTo(PumpSymbollists.State.Calibration.PrimingDone)
              )(inState) andThen
                onlyIf(Lenses.cmd.get(_) == PumpSymbollists.Cmd.Calibration.ContinueToFinish) { s =>
                  // The PumpNowStopped this yields arrives in SetupInitialWeight, which only logs
                  // it as ignored.
                  issueSubAction(SubAction.StopPump)(s) andThen
                    advanceStateTo(PumpSymbollists.State.Calibration.SetupInitialWeight)
                }
          case Some(subInput) =>
            unchangedFor(subInput)
        }

      case PumpSymbollists.State.Calibration.PrimingDone =>
        subInputOpt match {
          case None =>
            onCmdAdvanceTo(
              PumpSymbollists.Cmd.Calibration.ContinueToInitialWeight,
              PumpSymbollists.State.Calibration.SetupInitialWeight
            )
          case Some(subInput) =>
            unchangedFor(subInput)
        }

      case PumpSymbollists.State.Calibration.SetupInitialWeight =>
        subInputOpt match {
          case None =>
            onlyIf(Lenses.cmd.get(_) == PumpSymbollists.Cmd.Calibration.ContinueToSetupDispensing) { inState =>
              // Copies the regular-mode control setpoint into the calibration fsp that
              // SetupDispensing then passes to PrepareAndStartDispensing.
              StateAndActions.pure(Lenses.fsp.set(inState.subState.flowRegularMode.controlFunction.sp)(inState)) andThen
                advanceStateTo(PumpSymbollists.State.Calibration.SetupDispensing)
            }
          case Some(subInput) =>
            unchangedFor(subInput)
        }

      case PumpSymbollists.State.Calibration.SetupDispensing =>
        subInputOpt match {
          case None =>
            onlyIf(Lenses.cmd.get(_) == PumpSymbollists.Cmd.Calibration.StartDispensing)(
              inState => {
                StateAndActions.pure(Lenses.vpv.set(VariableValue(0.0))(inState)) andThen
                  issueSubAction(
                    SubAction.PrepareAndStartDispensing(
                      inState.subState.calibrationAndPriming.fsp,
                      inState.subState.calibrationAndPriming.vsp
                    )
                  ) andThen
                  advanceStateTo(PumpSymbollists.State.Calibration.StartingDispensing)
              }
            )
          case Some(subInput) =>
            unchangedFor(subInput)
        }

      case PumpSymbollists.State.Calibration.StartingDispensing =>
        subInputOpt match {
          case None =>
            unchangedForNonSubInput
          case Some(NowPumping) =>
            advanceStateTo(PumpSymbollists.State.Calibration.Dispensing)
          case Some(subInput) =>
            unchangedFor(subInput)
        }

      // Same two-step pattern as Calibration.Priming. ContinueToFinish jumps straight to Finishing
      // without passing through DispensingDone.
      case PumpSymbollists.State.Calibration.Dispensing =>
        subInputOpt match {
          case None =>
            inState =>
              onlyIf(_.subState.pumpState.value == PumpState.Off)(
                advanceStateTo(PumpSymbollists.State.Calibration.DispensingDone)
              )(inState) andThen
                onlyIf(Lenses.cmd.get(_) == PumpSymbollists.Cmd.Calibration.ContinueToFinish) { s =>
                  issueSubAction(SubAction.StopPump)(s) andThen
                    advanceStateTo(PumpSymbollists.State.Calibration.Finishing)
                }
          case Some(subInput) =>
            unchangedFor(subInput)
        }

      case PumpSymbollists.State.Calibration.DispensingDone =>
        subInputOpt match {
          case None =>
            onCmdAdvanceTo(
              PumpSymbollists.Cmd.Calibration.ContinueToFinish,
              PumpSymbollists.State.Calibration.Finishing
            )
          case Some(subInput) =>
            unchangedFor(subInput)
        }

      case PumpSymbollists.State.Calibration.Finishing =>
        subInputOpt match {
          case None =>
            // Stays in Finishing after the Finish command. Only the Finished sub-input moves on,
            // once the hardware reports a calibration result.
            onlyIf(Lenses.cmd.get(_) == PumpSymbollists.Cmd.Calibration.Finish) { inState =>
              StateAndActions.pure(inState) andThen
                // The sub-action is built from the state before vpv is reset. The weights and
                // density it reads are not touched by that reset.
                issueSubActionByState(
                  s =>
                    SubAction.CalculateCalRefAndFinishCalibration(
                      s.subState.calibrationAndPriming.initialWeight,
                      s.subState.calibrationAndPriming.finalWeight,
                      s.subState.calibrationAndPriming.mediumDensity,
                      s.subState.calibrationAndPriming.cmd.subjectId
                  )
                ) andThen StateAndActions.modify(Lenses.vpv.set(VariableValue(0.0)))
            }
          case Some(Finished(subjectId)) =>
            inState =>
              StateAndActions.pure(inState) andThen
                issueSubActionByState(s => SubAction.StopPumpAndRestoreCalStateAndOriginalMode(s.subState.dispenseMode)) andThen
                // The second argument attributes the move to the subject that sent Finish.
                advanceStateTo(PumpSymbollists.State.CleaningUp, Some(subjectId))
          case Some(subInput) =>
            unchangedFor(subInput)
        }

      case PumpSymbollists.State.Priming.StoppingPump =>
        subInputOpt match {
          case Some(PumpNowStopped) =>
            advanceStateTo(PumpSymbollists.State.Priming.Setup)
          case Some(subInput) =>
            unchangedFor(subInput)
          case None =>
            unchangedForNonSubInput
        }

      case PumpSymbollists.State.Priming.Setup =>
        subInputOpt match {
          case Some(subInput) =>
            unchangedFor(subInput)
          case None =>
            // Unlike calibration priming, stand-alone priming uses the calibration fsp and vsp.
            onlyIf(Lenses.cmd.get(_) == PumpSymbollists.Cmd.Priming.Start) { inState =>
              StateAndActions.pure(inState) andThen
                issueSubActionByState(s => SubAction.PrepareAndStartPriming(s.subState.calibrationAndPriming.fsp, s.subState.calibrationAndPriming.vsp)) andThen
                advanceStateTo(PumpSymbollists.State.Priming.StartingPump)
            }
        }

      case PumpSymbollists.State.Priming.StartingPump =>
        subInputOpt match {
          case Some(NowPumping) =>
            advanceStateTo(PumpSymbollists.State.Priming.Pumping)
          case Some(subInput) =>
            unchangedFor(subInput)
          case None =>
            unchangedForNonSubInput
        }

      case PumpSymbollists.State.Priming.Pumping =>
        subInputOpt match {
          case Some(subInput) =>
            unchangedFor(subInput)
          case None =>
            // Priming ends on its own when the pump reports Off. No command is needed.
            onlyIf(_.subState.pumpState.value == PumpState.Off)(
              advanceStateTo(PumpSymbollists.State.Priming.Finished)
            )

        }

      case PumpSymbollists.State.Priming.Finished =>
        subInputOpt match {
          case Some(subInput) =>
            unchangedFor(subInput)
          case None =>
            // DismissFinished cleans up and Restart returns to Setup. The two commands are
            // distinct, so at most one applies.
            inState =>
              StateAndActions.pure(inState) andThen
                onlyIf(Lenses.cmd.get(_) == PumpSymbollists.Cmd.Priming.DismissFinished) { s =>
                  StateAndActions.pure(s) andThen
                    issueSubActionByState(s1 => SubAction.RestoreOriginalMode(s1.subState.dispenseMode)) andThen
                    advanceStateTo(PumpSymbollists.State.CleaningUp)
                } andThen
                onlyIf(Lenses.cmd.get(_) == PumpSymbollists.Cmd.Priming.Restart)(
                  advanceStateTo(PumpSymbollists.State.Priming.Setup)
                )
        }
    }
  }

  /**
   * Each case is a for-comprehension over futures, so its steps run strictly one after another,
   * and a failure or timeout in any step fails the whole returned future.
   */
  protected[this] def interpretSubActionFuture(informationModelRoot: ActorRef, subAction: SubAction)(
      implicit actorRefFactory: ActorRefFactory,
      executionContext: ExecutionContext,
      timeout: Timeout
  ): Future[SubInput] = {

    // Captured once, before any write, and used as the reference instant in every
    // waitForTimeStampChange call of this sub-action.
    val start = nowUTC

    // Compares only the value inside the VariableValue and uses the implicit timeout's duration as
    // the wait limit.
    def waitFor[A](path: TypedPath[A])(valuePredicate: A => Boolean) =
      WaitFor(informationModelRoot, path, (vv: VariableValue[A]) => valuePredicate(vv.value), timeout.duration)

    // Its result can be destructured as Result.ValueToWriteAndWrittenValueV2, which the tube-ID
    // step uses to compare the previous and current values.
    def iwc[V](path: TypedPath[V], value: VariableValue[V]) =
      HardwareIMStateMachine.internalWriteConfirmed(informationModelRoot, path, value)

    def iw[V](path: TypedPath[V], value: VariableValue[V]) =
      HardwareIMStateMachine.internalWrite(informationModelRoot, path, value)

    def internalCalCmd(cmd: Cal.Cmd.Symbol) =
      HardwareIMStateMachine.internalWriteCmd(informationModelRoot, iimPaths.CalCmd, cmd, Cal.Cmd.Nothing)

    // The Stop command is written unconfirmed. The future completes only once the State path reads
    // PumpState.Off.
    def stopPump: Future[SubInput] = {
      for {
        _ <- iw(iimPaths.Cmd, VariableValue(Cmd.Stop))
        _ <- waitFor(iimPaths.State)(_ == PumpState.Off)
      } yield SubInput.PumpNowStopped
    }

    // values created from here on are attributed to the system subject
    import SystemSubjectId.defaultImplicit

    subAction match {

      case SubAction.StopPump =>
        stopPump

      // No Stop command is sent: cancelling the hardware calibration is expected to bring CalState
      // to Idle and the pump to Off before the mode is written.
      case SubAction.StopPumpAndRestoreCalStateAndOriginalMode(originalMode) =>
        for {
          _ <- internalCalCmd(Cal.Cmd.Cancel)
          _ <- waitFor(iimPaths.CalState)(_ == Cal.State.Idle)
          _ <- waitFor(iimPaths.State)(_ == PumpState.Off)
          _ <- iwc(iimPaths.Mode, originalMode)
        } yield SubInput.OriginalModeRestored

      case SubAction.StopPumpAndRestoreOriginalMode(originalMode) =>
        for {
          _ <- stopPump
          _ <- iwc(iimPaths.Mode, originalMode)
        } yield SubInput.OriginalModeRestored

      case SubAction.RestoreOriginalMode(originalMode) =>
        for {
          _ <- waitFor(iimPaths.State)(_ == PumpState.Off)
          _ <- iwc(iimPaths.Mode, originalMode)
        } yield SubInput.OriginalModeRestored

      case SubAction.RestoreAfterCancellation(pumpData) =>
        // Writes back the tube ID remembered at calibration start for the pump's type. An absent
        // pump of unknown or no type succeeds without writing, while a present one fails the
        // future with InterpretException.
        def iwcTubeID =
          pumpData.pumpType.value match {
            case PumpType.BigPump =>
              iwc(iimPaths.BigTubeID, pumpData.calibrationAndPriming.lastBigTubeInnerDiameter)
            case PumpType.SmallPump =>
              iwc(iimPaths.SmallTubeID, pumpData.calibrationAndPriming.lastSmallTubeInnerDiameter)
            case PumpType.Unknown | PumpType.None =>
              if (pumpData.calculatedAvailable.value == Availability.Absent) Future.successful(())
              else
                Future.failed(
                  IMStateMachine.InterpretException("Could not change tube ID for pump with unknown or none pump type")
                )
          }
        // True when the pump is absent or both diameters still equal their remembered values. For
        // example, big diameter current 3, last 2: the flag is false, so the four steps below run.
        val tubeIDNotChanged =
          (pumpData.calculatedAvailable.value == Availability.Absent || (pumpData.calibrationAndPriming.bigTubeInnerDiameter.value == pumpData.calibrationAndPriming.lastBigTubeInnerDiameter.value &&
            pumpData.calibrationAndPriming.smallTubeInnerDiameter.value == pumpData.calibrationAndPriming.lastSmallTubeInnerDiameter.value))

        for {
          _ <- internalCalCmd(Cal.Cmd.Cancel)
          _ <- waitFor(iimPaths.CalState)(_ == Cal.State.Idle)
          _ <- waitFor(iimPaths.State)(_ == PumpState.Off)
          _ <- iwc(iimPaths.Mode, pumpData.dispenseMode)
          // Each guarded step is skipped, succeeding immediately, when nothing changed. The mode
          // is written back in both cases.
          _ <- OnlyIfFuture(!tubeIDNotChanged) {
            iwcTubeID
          }
          _ <- OnlyIfFuture(!tubeIDNotChanged) {
            // Waits for FCal to get a timestamp newer than start before writing the remembered
            // FCal, so that write comes after the FCal update that follows the tube ID write.
            waitForTimeStampChange(informationModelRoot, start, iimPaths.FCal)
          }
          _ <- OnlyIfFuture(!tubeIDNotChanged) {
            iwc(iimPaths.FCal, pumpData.calibrationAndPriming.lastFCal.map(_.toFloat))
          }
          _ <- OnlyIfFuture(!tubeIDNotChanged) {
            iwc(iimPaths.CalRes1, pumpData.calibrationAndPriming.lastCalRes1.map(_.toFloat))
          }
        } yield SubInput.OriginalModeRestored

      case SubAction.WriteTubeIDAndWaitForFSPMaxChange(pumpData) =>
        def iwcTubeID =
          pumpData.pumpType.value match {
            case PumpType.BigPump =>
              iwc(iimPaths.BigTubeID, pumpData.calibrationAndPriming.bigTubeInnerDiameter)
            case PumpType.SmallPump =>
              iwc(iimPaths.SmallTubeID, pumpData.calibrationAndPriming.smallTubeInnerDiameter)
          }

        // If the written tube ID equals the previous one, the current flowRegularMode.max is
        // returned at once. Otherwise it waits for the HAL FlowSPMax to get a timestamp newer than
        // start.
        def waitForFSPMaxChange(prev: SymbolList#Symbol, current: SymbolList#Symbol) =
          if (prev == current) {
            logger.info(s"Continue with unchanged tubeID $current")
            Future.successful(pumpData.flowRegularMode.max)
          } else {
            waitForTimeStampChange(informationModelRoot, start, halPaths.FlowSPMax)
          }

        for {
          // The pattern in the generator filters the future: a result of another shape fails it
          // with NoSuchElementException.
          Result.ValueToWriteAndWrittenValueV2(_, _, prev, current) <- iwcTubeID
          _ <- waitForFSPMaxChange(prev.value, current.value)
        } yield SubInput.FSPMaxCalculated

      // Setpoints are written first and the mode is switched to Volume before the unconfirmed
      // Start command. NowPumping follows the next timestamp change on the HAL State.
      case SubAction.PrepareAndStartPriming(fsp, vsp) =>
        for {
          _ <- iwc(iimPaths.FSP, fsp.map(_.toFloat))
          _ <- iwc(iimPaths.VSP, vsp.map(_.toFloat))
          _ <- iwc(iimPaths.Mode, VariableValue(DispenseMode.Volume))
          _ <- iw(iimPaths.Cmd, VariableValue(Cmd.Start))
          _ <- waitForTimeStampChange(informationModelRoot, start, halPaths.State)
        } yield SubInput.NowPumping

      // No mode change or Start is written here. The Cal0 calibration command follows the
      // setpoints instead.
      case SubAction.PrepareAndStartDispensing(fsp, vsp) =>
        for {
          _ <- iwc(iimPaths.FSP, fsp.map(_.toFloat))
          _ <- iwc(iimPaths.VSP, vsp.map(_.toFloat))
          _ <- internalCalCmd(Cal.Cmd.Cal0)
          _ <- waitForTimeStampChange(informationModelRoot, start, halPaths.State)
        } yield SubInput.NowPumping

      case SubAction.CalculateCalRefAndFinishCalibration(initialWeight, finalWeight, mediumDensity, cmdSubjectId) =>
        {
          // The weight delta is turned into a volume using the medium density, then narrowed to
          // Float for the CalRef1 path.
          val volumeOfExternallyMeasureWeightDelta = VariableValue(
            ((CalibrationUtils.volumeWithDensity(initialWeight, finalWeight, mediumDensity)).value).toFloat
          )

          for {
            _ <- iwc(iimPaths.CalRef1, volumeOfExternallyMeasureWeightDelta)
            _ <- internalCalCmd(Cal.Cmd.Cal1)
            // Completes only once CalRes1 holds a positive value. A zero or negative result keeps
            // waiting until the timeout fails the future.
            _ <- waitFor(iimPaths.CalRes1)(_ > 0f)
          } yield SubInput.Finished(cmdSubjectId)
        }
    }
  }
}
