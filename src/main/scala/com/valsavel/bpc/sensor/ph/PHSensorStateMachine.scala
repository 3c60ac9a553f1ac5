/*
 * Runs the pH sensor's calibration workflow as a state machine over PHSensor information-model
 * data. internalHandlingForState takes the current calibration state symbol and an optional
 * sub-input and returns a StateTransform: it reads the calibration command, advances the state and
 * may issue sub-actions. interpretSubActionFuture carries out those sub-actions against the
 * internal sensor paths: commands to the internal calibration state, reference and factor writes,
 * and waits on the calibration state or on timestamps. It completes with the SubInput values that
 * the evaluate, initialize, error and cancelling states match on. There are two flows, two-point
 * (PhysicalSetup through Finishing) and in-process (IntroductionOfInProcessCalibration through
 * FinishingInProcessCalibration), and both return to Idle on FinishCalibration.
 */
package com.valsavel.bpc.sensor.ph

import akka.actor.{ActorRef, ActorRefFactory}
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.auth.SystemSubjectId.defaultImplicit
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor
import com.renvaro.controller.common.informationmodel.symbollists.Cal.Cmd.{Symbol => CalCmdSymbol}
import com.renvaro.controller.common.informationmodel.symbollists.{Availability, Cal}
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.logging.Logger
import com.renvaro.controller.utils.time.nowUTC
import com.renvaro.controller.utils.types.ADT
import com.valsavel.bpc.hal.common.HardwareIMStateMachine
import com.valsavel.bpc.informationmodel.IMStateMachine.InterpretException
import com.valsavel.bpc.sensor.api.data.{PHSensor, UniversalSensor}
import com.valsavel.bpc.sensor.api.paths.PHPaths
import com.valsavel.bpc.symbollists._
import com.valsavel.bpc.synch.paths.internal.SensorPaths
import com.valsavel.bpc.utils.OnlyIfFuture
import monocle.macros.GenLens

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}

/**
 * The type arguments bind the base machine to PHSensor data, PHCalibration state symbols and
 * SensorTechnology as the hardware discriminator; halPaths supplies the position and universal
 * sensor index from which the internal paths are built.
 */
final case class PHSensorStateMachine(params: IMAccessActor.Parameters[PHSensor], halPaths: PHPaths, logger: Logger) extends HardwareIMStateMachine[PHSensor, PHCalibration.State.Symbol, SensorTechnology.Symbol](params) {

  /**
   * Results of sub-actions. Each one is produced only by the matching branch of
   * interpretSubActionFuture and then matched in internalHandlingForState.
   */
  sealed trait SubInput extends ADT

  object SubInput {

    case object PointCalibrated extends SubInput

    case object ErrorCalibratePoint extends SubInput

    case object CalValuesReset extends SubInput

    /**
     * Returned by the RestoreIIMCalState branch. No state matches it by name, so when it arrives
     * it lands in unchangedFor and is logged as ignored.
     */
    case object IIMCalStateReset extends SubInput

    case object InProcessCalibrationInitialized extends SubInput

    case object InProcessCalibrationDone extends SubInput

  }

  sealed trait SubAction extends ADT

  object SubAction {

    /**
     * Both reference points travel with every point command, because calibratePoint writes CalRef0
     * and CalRef1 before each Cal0 or Cal1 command, whichever point is being taken.
     */
    case class CalibratePoint(iimCalCmd: CalCmdSymbol, firstReferencePoint: VariableValue[Double], secondReferencePoint: VariableValue[Double]) extends SubAction

    object CalibratePoint {
      /**
       * The reference points come from currentCalibrationFactors of the state passed in by
       * issueSubActionByState, so they are fixed when the action is built, not when it runs.
       */
      private[this] def point(state: State)(iimCalCmd: CalCmdSymbol): CalibratePoint = new CalibratePoint(
        iimCalCmd,
        state.subState.phSensorCalibration.universalSensorCalibration.currentCalibrationFactors.firstReferencePoint,
        state.subState.phSensorCalibration.universalSensorCalibration.currentCalibrationFactors.secondReferencePoint
      )

      /**
       * The first point maps to the internal Cal0 command; second below maps to Cal1.
       */
      def first(state: State) = point(state)(Cal.Cmd.Cal0)

      def second(state: State) = point(state)(Cal.Cmd.Cal1)
    }

    /**
     * Runs restoreIIMCalState to completion and only then calibratePoint, yielding the
     * calibratePoint result.
     */
    case class RestoreIIMCalStateAndThenCalibratePoint(calibratePointAction: CalibratePoint) extends SubAction

    case object RestoreIIMCalState extends SubAction

    /**
     * Carries a whole State snapshot; the restore branch reads lastCalibrationFactors and the
     * current slope and offset from this snapshot, not from the state at execution time.
     */
    case class RestoreCalValues(state: State) extends SubAction

    case object InitializeInProcessCalibration extends SubAction

    /**
     * Built in MeasureInProcessValue from currentCalibrationFactors.inProcessReferenceValue; the
     * interpreter writes it to CalRef3 before sending Cal3.
     */
    case class InProcessCalibration(referenceValue: VariableValue[Double]) extends SubAction

  }

  import StateMachineLenses.{varValueValue, subState}
  /**
   * Every read and write in interpretSubActionFuture goes through these internal paths, with the
   * technology fixed to PHPotentiometric regardless of the hardware discriminator value.
   */
  private[this] val iimPaths = SensorPaths.PHPaths(halPaths.position, halPaths.universalSensorIndex, SensorTechnology.PHPotentiometric)
  private[this] object Lenses {
    /**
     * calibration focuses the calibration block inside subState; calCmd narrows it to the bare
     * command value, which every command check below compares against.
     */
    val calibration = subState ^|-> PHSensor.Lens.calibration
    val calCmd = calibration ^|-> GenLens[PHSensor.Calibration](_.calCmd) ^|-> varValueValue[PHCalibration.Cmd.Symbol]
  }

  /**
   * Lenses required by the base machine: the calibration state variable, its symbol, the sensor
   * technology as discriminator, and the hardware availability value.
   */
  protected[this] val stateLens = Lenses.calibration ^|-> GenLens[PHSensor.Calibration](_.calState)
  protected[this] val stateSymbolLens  = stateLens ^|-> varValueValue
  protected[this] val hwDiscriminatorLens = GenLens[State](_.subState).composeLens(GenLens[PHSensor](_.sensorTechnology)) ^|-> varValueValue

  protected[this] val availabilityLens = subState ^|-> PHSensor.Lens.hardwareInformation ^|-> GenLens[UniversalSensor.HardwareInformation](_.available) ^|-> varValueValue

  import PHCalibration.State._

  /**
   * Idle, Error and Cancelling are the states the base machine treats as idle, error and
   * cancelling; Cancelling is the only cancelling state.
   */
  protected[this] val idleState = Idle
  protected[this] val errorState = Error
  protected[this] val cancellingStates = Set(Cancelling)

  /**
   * Overwrites only the command value with Nothing and emits no actions, so a command already
   * handled is not acted on again.
   */
  protected[this] def setCmdToNothing: StateTransform = { state =>
    StateAndActions.pure(Lenses.calCmd.set(PHCalibration.Cmd.Nothing)(state))
  }

  /**
   * Acts only on a Cancel command. With the hardware Installed, it issues RestoreCalValues with
   * the current state and moves to Cancelling, which returns to Idle once CalValuesReset arrives.
   * With any other availability, it moves straight to Idle and writes nothing back to the sensor.
   */
  protected[this] def allowCanceling: StateTransform = {
    val canceling =
      onlyIf(Lenses.calCmd.get(_) == PHCalibration.Cmd.Cancel)(
        s => StateAndActions.pure(s) andThen
          onlyIf(_.subState.hardwareInformation.available.value == Availability.Installed)(
            s1 => StateAndActions.pure(s1) andThen issueSubActionByState(SubAction.RestoreCalValues) andThen advanceStateTo(Cancelling),
            advanceStateTo(Idle))
      )
    canceling
  }

  /**
   * No special handling when the controlled mappings stop: the state is returned as is, with no
   * actions.
   */
  override protected[this] def handleStateMachineControlledMappingsStopped: StateTransform = { state =>
    StateAndActions.pure(state)
  }

  /**
   * Shared by CalibrateFirstPoint and FirstPointCalibrated, so a first point that has already been
   * calibrated can be taken again before moving on.
   */
  private[this] def onCalibrateFirstPointCommand = {
    onlyIf(Lenses.calCmd.get(_) == PHCalibration.Cmd.CalibrateFirstPoint)(
      s => issueSubActionByState(SubAction.CalibratePoint.first)(s)
        andThen advanceStateTo(EvaluateFirstPoint))

  }

  private[this] def onCalibrateSecondPointCommand = {
    onlyIf(Lenses.calCmd.get(_) == PHCalibration.Cmd.CalibrateSecondPoint)(
      s => issueSubActionByState(SubAction.CalibratePoint.second)(s)
        andThen advanceStateTo(EvaluateSecondPoint))

  }

  /**
   * A None sub-input means the state is evaluated against the current command; Some carries the
   * result of a finished sub-action. Each state handles only the sub-inputs it waits for, and
   * every other one is logged as a warning with the state left unchanged.
   */
  protected[this] def internalHandlingForState(state: PHCalibration.State.Symbol, subInputOpt: Option[SubInput]): StateTransform = {
    import SubInput._

    // Used by states that only wait for a sub-action result, so commands arriving in them change
    // nothing here.
    val unchangedForNonSubInput: StateTransform = { state =>
      StateAndActions.pure(state)
    }

    // Returns the state untouched plus one warning log action naming the sub-input and the current
    // state symbol.
    def unchangedFor(subInput: SubInput) = {
      val unchanged: StateTransform = { state =>
        val didNothing = Action.Log.Warn(s"Ignoring sub-input $subInput at ${stateSymbolLens.get(state)}.")
        StateAndActions.actions(didNothing)(state)
      }
      unchanged
    }

    // Example: ErrorCalibratePoint in EvaluateFirstPoint with reason CommError goes to Error,
    // while any other reason returns to CalibrateFirstPoint so the point can be retried.
    def handleErrorReasonsOrAdvanceStateTo(target: PHCalibration.State.Symbol): StateTransform = { state: State =>
      state.subState.phSensorCalibration.universalSensorCalibration.calErrorReason.value match {
        case CalError.CommError | CalError.Unspecified =>
          advanceStateTo(Error)(state)
        case _ =>
          advanceStateTo(target)(state)
      }
    }

    state match {
      case Idle =>
        subInputOpt match {
          case Some(subInput) =>
            unchangedFor(subInput)
          case None =>
            (s: State) =>
              // Starting needs both the StartCalibration command and Installed hardware.
              // withCaptureLastCalibrationValues is applied to subState before leaving Idle, and
              // only here and in the in-process start below.
              onlyIf(s => Lenses.calCmd.get(s) == PHCalibration.Cmd.StartCalibration && s.subState.hardwareInformation.available.value == Availability.Installed)(
                state => {
                  val captured = state.subState.withCaptureLastCalibrationValues
                  StateAndActions.pure(state.copy(subState = captured)) andThen
                    advanceStateTo(PhysicalSetup)
                }
              )(s) andThen
                // Runs on the state produced by the first check and has the same Installed
                // requirement, leading into the in-process flow instead.
                onlyIf(s => Lenses.calCmd.get(s) == PHCalibration.Cmd.StartInProcessCalibration && s.subState.hardwareInformation.available.value == Availability.Installed)(
                  state => {
                    val captured = state.subState.withCaptureLastCalibrationValues
                    StateAndActions.pure(state.copy(subState = captured)) andThen
                      advanceStateTo(IntroductionOfInProcessCalibration)
                  }
                )
        }

      case PhysicalSetup =>
        subInputOpt match {
          case Some(subInput) =>
            unchangedFor(subInput)
          case None =>
            // Waits only for ContinueToCalibrateFirstPoint; no sub-action is issued on entering
            // CalibrateFirstPoint.
            onlyIf(Lenses.calCmd.get(_) == PHCalibration.Cmd.ContinueToCalibrateFirstPoint)(
              advanceStateTo(CalibrateFirstPoint))
        }

      case CalibrateFirstPoint =>
        subInputOpt match {
          case Some(subInput) =>
            unchangedFor(subInput)
          case None =>
            onCalibrateFirstPointCommand
        }

      // PointCalibrated moves on; ErrorCalibratePoint is split by calErrorReason into Error or a
      // retry of the first point.
      case EvaluateFirstPoint =>
        subInputOpt match {
          case Some(PointCalibrated) =>
            advanceStateTo(FirstPointCalibrated)
          case Some(ErrorCalibratePoint) =>
            handleErrorReasonsOrAdvanceStateTo(CalibrateFirstPoint)
          case Some(subInput) =>
            unchangedFor(subInput)
          case None =>
            unchangedForNonSubInput
        }

      case FirstPointCalibrated =>
        subInputOpt match {
          case Some(subInput) =>
            unchangedFor(subInput)
          case None =>
            (s: State) => onCalibrateFirstPointCommand(s) andThen
              onlyIf(Lenses.calCmd.get(_) == PHCalibration.Cmd.ContinueToCalibrateSecondPoint)(
                advanceStateTo(CalibrateSecondPoint))
        }

      case CalibrateSecondPoint =>
        subInputOpt match {
          case Some(subInput) =>
            unchangedFor(subInput)
          case None =>
            onCalibrateSecondPointCommand
        }

      case EvaluateSecondPoint =>
        subInputOpt match {
          case Some(PointCalibrated) =>
            advanceStateTo(SecondPointCalibrated)
          case Some(ErrorCalibratePoint) =>
            handleErrorReasonsOrAdvanceStateTo(CalibrateSecondPoint)
          case Some(subInput) =>
            unchangedFor(subInput)
          case None =>
            unchangedForNonSubInput
        }

      case SecondPointCalibrated =>
        subInputOpt match {
          case Some(subInput) =>
            unchangedFor(subInput)
          case None =>
            (s: State) => onCalibrateSecondPointCommand(s) andThen
              onlyIf(Lenses.calCmd.get(_) == PHCalibration.Cmd.ContinueToFinishing)(
                advanceStateTo(Finishing))
        }

      // Both flows end here. The subject id of the FinishCalibration command is passed along with
      // the move to Idle.
      case Finishing | FinishingInProcessCalibration =>
        subInputOpt match {
          case Some(subInput) =>
            unchangedFor(subInput)
          case None =>
            onlyIf(Lenses.calCmd.get(_) == PHCalibration.Cmd.FinishCalibration)(
              state => {
                val cmdSubjectId = state.subState.phSensorCalibration.calCmd.subjectId
                StateAndActions.pure(state) andThen advanceStateTo(Idle, Some(cmdSubjectId))
              }
            )
        }

      case Error =>
        subInputOpt match {
          case None =>
            (s: State) =>
              // From Error, StartCalibration does not move the state; it only issues
              // RestoreCalValues, and the CalValuesReset result then moves to PhysicalSetup.
              // StartInProcessCalibration jumps straight to the introduction, without a restore or
              // a capture.
              onlyIf(s => Lenses.calCmd.get(s) == PHCalibration.Cmd.StartCalibration && s.subState.hardwareInformation.available.value == Availability.Installed)(
                issueSubActionByState(SubAction.RestoreCalValues)
              )(s) andThen
                onlyIf(s => Lenses.calCmd.get(s) == PHCalibration.Cmd.StartInProcessCalibration && s.subState.hardwareInformation.available.value == Availability.Installed)(
                  advanceStateTo(IntroductionOfInProcessCalibration)
                )

          case Some(CalValuesReset) =>
            advanceStateTo(PhysicalSetup)

          case Some(subInput) =>
            unchangedFor(subInput)
        }

      // Entered from allowCanceling; it waits for the CalValuesReset produced by the
      // RestoreCalValues issued there.
      case Cancelling =>
        subInputOpt match {
          case None =>
            unchangedForNonSubInput

          case Some(CalValuesReset) =>
            advanceStateTo(Idle)

          case Some(subInput) =>
            unchangedFor(subInput)
        }

      case IntroductionOfInProcessCalibration =>
        subInputOpt match {
          case Some(subInput) =>
            unchangedFor(subInput)

          case None =>
            // The initialize sub-action is issued before the sample is taken: the control
            // function's pv is copied into samplePH, and the state then waits in
            // InitializeInProcessCalibration for the result.
            onlyIf(Lenses.calCmd.get(_) == PHCalibration.Cmd.ContinueToMeasureInProcessValue)(
              s => issueSubActionByState(_ => SubAction.InitializeInProcessCalibration)(s) andThen
                ({ state: State =>
                  val sampled = state.subState.controlFunction.pv
                  StateAndActions.pure(
                    state.copy(subState =
                      PHSensor.Lens.samplePH.set(sampled)(state.subState))
                  )
                }) andThen
                advanceStateTo(InitializeInProcessCalibration))
        }

      // Only InProcessCalibrationInitialized moves on, to MeasureInProcessValue.
      case InitializeInProcessCalibration =>
        subInputOpt match {
          case Some(subInput) =>
            subInput match {
              case InProcessCalibrationInitialized =>
                advanceStateTo(MeasureInProcessValue)
              case subInput @ _ =>
                unchangedFor(subInput)
            }

          case None => unchangedForNonSubInput
        }

      case MeasureInProcessValue =>
        subInputOpt match {
          case Some(subInput) =>
            unchangedFor(subInput)

          case None =>
            // The reference value is read from the current factors at the moment
            // CalibrateInProcessValue is handled.
            onlyIf(Lenses.calCmd.get(_) == PHCalibration.Cmd.CalibrateInProcessValue)(
              s => issueSubActionByState(state => SubAction.InProcessCalibration(state.subState.phSensorCalibration.currentCalibrationFactors.inProcessReferenceValue))(s) andThen
                advanceStateTo(EvaluateInProcessCalibrationPoint))
        }

      // Only InProcessCalibrationDone moves on, to FinishingInProcessCalibration, where
      // FinishCalibration returns to Idle.
      case EvaluateInProcessCalibrationPoint =>
        subInputOpt match {
          case Some(subInput) =>
            subInput match {
              case InProcessCalibrationDone =>
                advanceStateTo(FinishingInProcessCalibration)

              case subInput @ _ =>
                unchangedFor(subInput)
            }

          case None =>
            unchangedForNonSubInput
        }
    }
  }

  /**
   * Maps each sub-action to a Future of the SubInput it reports. Errors on the internal
   * calibration state become either ErrorCalibratePoint or a failed Future carrying
   * InterpretException.
   */
  override protected[this] def interpretSubActionFuture(informationModelRoot: ActorRef, subAction: SubAction)(
    implicit actorRefFactory: ActorRefFactory, executionContext: ExecutionContext, timeout: Timeout): Future[SubInput] = {
    import SubAction._
    import SubInput._

    // Two minutes, for the waits on the internal calibration to finish; other calls use the
    // implicit timeout.
    val longTimeout = Timeout(2L.minutes)

    def longWaitFor[V](path: TypedPath[V], predicate: VariableValue[V] => Boolean): Future[VariableValue[V]] = {

      // Same as waitFor on the information model, except that longTimeout replaces the caller's
      // implicit timeout.
      HardwareIMStateMachine.waitFor(informationModelRoot, path)(predicate)(actorRefFactory, executionContext, implicitLogger, longTimeout)
    }

    def internalCalCmd(cmd: CalCmdSymbol): Future[VariableValue[CalCmdSymbol]] = {
      // Every internal calibration command goes through here, written to CalCmd with
      // Cal.Cmd.Nothing as the extra argument and the long timeout.
      HardwareIMStateMachine.internalWriteCmd(informationModelRoot, iimPaths.CalCmd, cmd, Cal.Cmd.Nothing)(Cal.Cmd.ValueType, implicitly, implicitly, longTimeout, actorRefFactory)
    }

    // Sends Cancel, then completes only once CalState reads Idle.
    def restoreIIMCalState(): Future[IIMCalStateReset.type] = {
      for {
        restored <- internalCalCmd(Cal.Cmd.Cancel)
        _ <- longWaitFor(iimPaths.CalState, (s: VariableValue[Cal.State.Symbol]) => s.value == Cal.State.Idle)
      } yield IIMCalStateReset
    }

    // start is taken before any write, so only timestamp changes after this call count as results.
    // After Cancel it waits for Idle using the implicit timeout, writes both references as Float,
    // then sends the point command.
    def calibratePoint(calibratePointAction: CalibratePoint): Future[SubInput] = {
      val start = nowUTC
      for {
        restored <- internalCalCmd(Cal.Cmd.Cancel)
        _ <- HardwareIMStateMachine.waitFor(informationModelRoot, iimPaths.CalState)((state: VariableValue[Cal.State.Symbol]) => state.value == Cal.State.Idle)
        cal0Reference <- {
          HardwareIMStateMachine.internalWriteConfirmed(informationModelRoot, iimPaths.CalRef0, calibratePointAction.firstReferencePoint.map(_.toFloat))
        }
        cal1Reference <- {
          HardwareIMStateMachine.internalWriteConfirmed(informationModelRoot, iimPaths.CalRef1, calibratePointAction.secondReferencePoint.map(_.toFloat))
        }
        confirmedCalCmd <- internalCalCmd(calibratePointAction.iimCalCmd)
        // A race between new Cal0 or Cal1 timestamps and CalState reaching Error. For example, if
        // Cal0 updates first, its value is a Float and never equals Cal.State.Error, so the result
        // is PointCalibrated; if Error comes first, the result is ErrorCalibratePoint.
        waitForResult <- Future.firstCompletedOf(Seq(
          HardwareIMStateMachine.waitForTimeStampChange(informationModelRoot, start, iimPaths.Cal1)(actorRefFactory, executionContext, implicitLogger, longTimeout),
          HardwareIMStateMachine.waitForTimeStampChange(informationModelRoot, start, iimPaths.Cal0)(actorRefFactory, executionContext, implicitLogger, longTimeout),
          longWaitFor(iimPaths.CalState, (v: VariableValue[Cal.State.Symbol]) => v.value == Cal.State.Error)
        ))
        // The wait for CalState to return to Idle is guarded by the race winner not being Error.
        _ <- OnlyIfFuture(waitForResult.value != Cal.State.Error)(
          longWaitFor(iimPaths.CalState, (v: VariableValue[Cal.State.Symbol]) => v.value == Cal.State.Idle))
      } yield if (waitForResult.value == Cal.State.Error) ErrorCalibratePoint else PointCalibrated
    }

    val subActionResult: Future[SubInput] = subAction match {
      // start is taken before the restore, so the CalRes timestamps compared later must change
      // after the whole sequence began. The three reference values come from
      // lastCalibrationFactors of the snapshot.
      case RestoreCalValues(state: State) =>
        val start = nowUTC
        for {
          restored <- restoreIIMCalState()
          _ <- HardwareIMStateMachine.internalWriteConfirmed(informationModelRoot, iimPaths.CalRef0, state.subState.phSensorCalibration.universalSensorCalibration.lastCalibrationFactors.firstReferencePoint.map(_.toFloat))
          _ <- HardwareIMStateMachine.internalWriteConfirmed(informationModelRoot, iimPaths.CalRef1, state.subState.phSensorCalibration.universalSensorCalibration.lastCalibrationFactors.secondReferencePoint.map(_.toFloat))
          _ <- HardwareIMStateMachine.internalWriteConfirmed(informationModelRoot, iimPaths.CalRef3, state.subState.phSensorCalibration.lastCalibrationFactors.inProcessReferenceValue.map(_.toFloat))
          // Except for ARC sensors, the last calibration factors are written back when they differ from the current ones
          _ <- if (state.subState.hardwareInformation.communicationProtocol.value != CommunicationProtocol.ARC) {
            (if (state.subState.phSensorCalibration.universalSensorCalibration.currentCalibrationFactors.slope.value == state.subState.phSensorCalibration.universalSensorCalibration.lastCalibrationFactors.slope.value &&
              state.subState.phSensorCalibration.universalSensorCalibration.currentCalibrationFactors.offset.value == state.subState.phSensorCalibration.universalSensorCalibration.lastCalibrationFactors.offset.value) {
              // With equal slope and offset, nothing beyond the references is written and no Cal4
              // is sent.
              Future.successful(())
            } else {
              // The TPV values, offset (to Cal0) and slope (to Cal1) are written before Cal4,
              // followed by a race between new CalRes0 or CalRes1 timestamps and an Error state.
              for {
                _ <- HardwareIMStateMachine.internalWriteConfirmed(informationModelRoot, iimPaths.CalTPV0, state.subState.phSensorCalibration.universalSensorCalibration.lastCalibrationFactors.calTPV0.map(_.toFloat))
                _ <- HardwareIMStateMachine.internalWriteConfirmed(informationModelRoot, iimPaths.CalTPV1, state.subState.phSensorCalibration.universalSensorCalibration.lastCalibrationFactors.calTPV1.map(_.toFloat))
                _ <- HardwareIMStateMachine.internalWriteConfirmed(informationModelRoot, iimPaths.CalTPV2, state.subState.phSensorCalibration.lastCalibrationFactors.calTPV2.map(_.toFloat))
                _ <- HardwareIMStateMachine.internalWriteConfirmed(informationModelRoot, iimPaths.Cal0, state.subState.phSensorCalibration.universalSensorCalibration.lastCalibrationFactors.offset.map(_.toFloat))
                _ <- HardwareIMStateMachine.internalWriteConfirmed(informationModelRoot, iimPaths.Cal1, state.subState.phSensorCalibration.universalSensorCalibration.lastCalibrationFactors.slope.map(_.toFloat))
                _ <- internalCalCmd(Cal.Cmd.Cal4)
                waitForResult <- Future.firstCompletedOf(Seq(
                  HardwareIMStateMachine.waitForTimeStampChange(informationModelRoot, start, iimPaths.CalRes0)(actorRefFactory, executionContext, implicitLogger, longTimeout),
                  HardwareIMStateMachine.waitForTimeStampChange(informationModelRoot, start, iimPaths.CalRes1)(actorRefFactory, executionContext, implicitLogger, longTimeout),
                  longWaitFor(iimPaths.CalState, (v: VariableValue[Cal.State.Symbol]) => v.value == Cal.State.Error)
                ))
                // An Error result fails the whole restore, so no CalValuesReset is produced and
                // Error or Cancelling is not left through this path.
                _ <- if (waitForResult.value != Cal.State.Error) {
                  longWaitFor(iimPaths.CalState, (v: VariableValue[Cal.State.Symbol]) => v.value == Cal.State.Idle)
                } else {
                  Future.failed(new InterpretException("Cal state ran into error"))
                }
              } yield ()
            }).map(_ => ())
          } else {
            // ARC protocol: nothing beyond the references is written.
            Future.successful(())
          }
        } yield CalValuesReset

      case calibratePointAction: CalibratePoint =>
        calibratePoint(calibratePointAction)

      case RestoreIIMCalState =>
        restoreIIMCalState()

      case RestoreIIMCalStateAndThenCalibratePoint(calibratePointAction) =>
        for {
          restored <- restoreIIMCalState()
          calibrated <- calibratePoint(calibratePointAction)
        } yield calibrated

      // Sends Cal2 right after Cancel without waiting for Idle in between, then waits until
      // CalState is Error or Idle; Error turns into a failed Future.
      case InitializeInProcessCalibration =>
        for {
          restored <- internalCalCmd(Cal.Cmd.Cancel)
          init <- internalCalCmd(Cal.Cmd.Cal2)
          completion <- longWaitFor(iimPaths.CalState, {
            (v: VariableValue[Cal.State.Symbol]) => v.value == Cal.State.Error || v.value == Cal.State.Idle
          })
          _ <- OnlyIfFuture(completion.value == Cal.State.Error)(Future.failed(new InterpretException("Cal state ran into error")))
        } yield InProcessCalibrationInitialized

      // startTime is taken before Cancel; a Cal0 timestamp later than startTime in milliseconds
      // counts as completion, unless CalState reaches Error first, which fails the Future.
      case InProcessCalibration(referenceValue) =>
        val startTime = nowUTC
        for {
          restored <- internalCalCmd(Cal.Cmd.Cancel)
          _ <- longWaitFor(iimPaths.CalState, (v: VariableValue[Cal.State.Symbol]) => v.value == Cal.State.Idle)
          _ <- HardwareIMStateMachine.internalWriteConfirmed(informationModelRoot, iimPaths.CalRef3, referenceValue.map(_.toFloat))

          confirmedCalCmd <- internalCalCmd(Cal.Cmd.Cal3)
          completion <- Future.firstCompletedOf(Seq(
            longWaitFor(iimPaths.Cal0, (v: VariableValue[Float]) => v.timestamp.getMillis > startTime.getMillis),
            longWaitFor(iimPaths.CalState, (v: VariableValue[Cal.State.Symbol]) => v.value == Cal.State.Error)
          ))
          _ <- if (completion.value != Cal.State.Error) {
            longWaitFor(iimPaths.CalState, (v: VariableValue[Cal.State.Symbol]) => v.value == Cal.State.Idle)
          } else {
            Future.failed(new InterpretException("Cal state ran into error"))
          }
        } yield InProcessCalibrationDone
    }
    subActionResult
  }
}
