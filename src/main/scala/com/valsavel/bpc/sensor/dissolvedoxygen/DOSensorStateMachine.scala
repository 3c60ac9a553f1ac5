/*
 * Runs a one-point dissolved-oxygen sensor calibration as a state machine on top of
 * HardwareIMStateMachine. internalHandlingForState picks the next step from the current
 * calibration state symbol, the pending calibration command and an optional SubInput. Steps change
 * the state directly or issue SubActions. interpretSubActionFuture carries out each SubAction
 * asynchronously against the information model actor and ends in a SubInput, which is the event
 * that later states wait for. The lenses tell the base class where the state symbol, command,
 * sensor technology and availability live inside DOSensor.
 */
package com.valsavel.bpc.sensor.dissolvedoxygen

import akka.actor.{ActorRef, ActorRefFactory}
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.auth.SystemSubjectId
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor
import com.renvaro.controller.common.informationmodel.symbollists.{Availability, Cal => CalSymbols}
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.types.ADT
import com.renvaro.controller.utils.logging.Logger
import com.renvaro.controller.utils.performance.numord.CustomBasicOps._
import com.renvaro.controller.utils.time.DateTimeOrdering
import com.valsavel.bpc.hal.common.HardwareIMStateMachine
import com.valsavel.bpc.informationmodel.IMStateMachine
import com.valsavel.bpc.sensor.api.data.{DOSensor, UniversalSensor}
import com.valsavel.bpc.sensor.api.paths.DOPaths
import com.valsavel.bpc.symbollists._
import com.valsavel.bpc.synch.mappings.DOSensorMappings
import com.valsavel.bpc.synch.paths.internal.SensorPaths
import com.valsavel.bpc.utils.OnlyIfFuture
import monocle.macros.GenLens
import scala.concurrent.duration._
import scala.concurrent.{Future, ExecutionContext}

/**
 * Parameterised by DOSensor, the calibration state symbol and SensorTechnology as the hardware
 * discriminator. halPaths supplies the position and universal sensor index used both for the
 * technology-based mappings and for the per-technology calibration paths.
 */
final case class DOSensorStateMachine(params: IMAccessActor.Parameters[DOSensor],halPaths: DOPaths, logger:Logger)
  extends HardwareIMStateMachine[DOSensor,
    DOCalibration.State.Symbol,
    SensorTechnology.Symbol](params) {

  import StateAndActions._

  /**
   * Outcomes of finished SubAction futures. Each one is accepted only in particular states; in any
   * other state unchangedFor logs a warning and leaves the state as it is.
   */
  sealed trait SubInput extends ADT

  object SubInput extends Serializable {

    /**
     * Produced by WriteManufacturer. In InitializeCalibrateHundred it triggers
     * SetReferenceValue100.
     */
    case object ManufacturerChanged extends SubInput

    /**
     * Produced by CalibratePoint100 when the sensor's CalState reaches Error before a new Cal1
     * timestamp appears. EvaluateCalibration then routes on calErrorReason.
     */
    case object ErrorCalibratePoint extends SubInput

    case object Point100Calibrated extends SubInput

    /**
     * Produced by RestoreCalValues, including the case where nothing is written because the
     * technology is unsupported. Cancelling moves to Idle on it, and Error moves to PhysicalSetup.
     */
    case object CalValuesReset extends SubInput

    /**
     * Produced by SetReferenceValue100. It moves InitializeCalibrateHundred on to
     * CalibrateHundred.
     */
    case object ReferenceValueChanged extends SubInput

  }

  /**
   * Side effects on the sensor's information-model paths, executed by interpretSubActionFuture.
   * Each case carries the sensor technology, or the whole state, because the paths depend on the
   * technology.
   */
  sealed trait SubAction extends ADT

  object SubAction extends Serializable {

    case class CalibratePoint100(sensorTechnology: SensorTechnology.Symbol) extends SubAction

    /**
     * The manufacturer and interface are whole VariableValues taken from the state when the action
     * is issued, not read again when it runs.
     */
    case class WriteManufacturer(sensorTechnology: SensorTechnology.Symbol,analogManufacturer: VariableValue[DOSensorManufacturer.Symbol],
                communicationInterface: VariableValue[CommunicationInterface.Symbol])
      extends SubAction

    case class SetReferenceValue100(sensorTechnology: SensorTechnology.Symbol) extends SubAction

    /**
     * Holds the full state snapshot, so the values written back are the last calibration factors
     * held in that snapshot.
     */
    case class RestoreCalValues(state: State) extends SubAction

  }

  /**
   * Points at calibration.calState. stateSymbolLens goes one level deeper to the bare symbol that
   * idleState, errorState and the match in internalHandlingForState compare against.
   */
  override protected[this] val stateLens = Lenses.calibration ^|-> GenLens[DOSensor.Calibration](_.calState)
  override protected[this] val stateSymbolLens = stateLens ^|-> StateMachineLenses.varValueValue

  /**
   * The sensor technology symbol. It selects the calibration paths and the mappings.
   */
  override protected[this] val hwDiscriminatorLens = GenLens[State](_.subState.sensorTechnology) ^|-> StateMachineLenses.varValueValue

  override protected[this] val availabilityLens =  (StateMachineLenses.subState ^|-> DOSensor.Lenses.hardwareInformation ^|-> GenLens[UniversalSensor.HardwareInformation](_.available)) ^|-> StateMachineLenses.varValueValue

  override protected[this] val idleState = DOCalibration.State.Idle
  override protected[this] val errorState = DOCalibration.State.Error
  /**
   * Cancelling is the only state listed as cancelling.
   */
  override protected[this] val cancellingStates = Set[DOCalibration.State.Symbol](DOCalibration.State.Cancelling)

  override protected[this] val setCmdToNothing: StateTransform = state => pure(Lenses.calCmdSymbol.set(DOCalibration.Cmd.Nothing)(state))

  /**
   * On CancelCalibration, RestoreCalValues is issued first and the state then becomes Cancelling.
   * Cancelling stays put until CalValuesReset arrives, and only then returns to Idle.
   */
  override protected[this] val allowCanceling =
    onlyIf(Lenses.calCmdSymbol.get(_) == DOCalibration.Cmd.CancelCalibration)(
      s => pure(s)
        .andThen(issueSubActionByState(state => SubAction.RestoreCalValues(state)))
        .andThen(advanceStateTo(DOCalibration.State.Cancelling)))

  /**
   * The mappings are built for a concrete technology, so they are not started while the technology
   * is still Unknown.
   */
  override protected[this] val handleStateMachineControlledMappingsStopped: StateTransform =
    onlyIf(_.subState.sensorTechnology.value != SensorTechnology.Unknown)(
      issueActionByState(state => Action.StartStateMachineControlledMappings(DOSensorMappings.sensorTechnologyBasedMappings(halPaths.position, halPaths.universalSensorIndex, state.subState.sensorTechnology.value))))

  /**
   * Shared by CalibrateHundred and PointHundredCalibrated, so a point that is already calibrated
   * can be calibrated again with the same command.
   */
  private[this] def onCalibrateHundredCommand: StateTransform =
    onlyIf(Lenses.calCmdSymbol.get(_) == DOCalibration.Cmd.CalibrateHundred)(
      s => issueSubAction(SubAction.CalibratePoint100(s.subState.sensorTechnology.value))(s)
        .andThen(advanceStateTo(DOCalibration.State.EvaluateCalibration))
    )

  override protected[this] def internalHandlingForState(state: DOCalibration.State.Symbol, subInputOpt: Option[SubInput]): StateTransform = {

    // Logs the unexpected sub-input together with the current state symbol and otherwise returns
    // the state unchanged.
    def unchangedFor(subInput: SubInput): StateTransform =
      state => actions(Action.Log.Warn(s"Ignoring sub-input $subInput at ${stateSymbolLens.get(state)}."))(state)

    // Used where no sub-input is the normal waiting case, so no warning is logged.
    val unchangedForNonSubInput: StateTransform = state => pure(state)

    import DOCalibration.{State => S,Cmd}

    // CommError, Unspecified and NoMatchingBSS move the machine to Error; any other reason moves
    // it to the given state. For example, ErrorCalibratePoint with CommError goes to Error, while
    // another reason returns to CalibrateHundred for a retry.
    def handleErrorReasonsOrAdvanceStateTo(state: S.Symbol): StateTransform = s => {
      val calErrorReason = s.subState.calibration.universalSensorCalibration.calErrorReason.value
      val isError = calErrorReason == CalError.CommError || calErrorReason == CalError.Unspecified || calErrorReason == CalError.NoMatchingBSS
      if (isError) {advanceStateTo(DOCalibration.State.Error)(s)} else advanceStateTo(state)(s)
    }

    state match {
      case DOCalibration.State.Idle ⇒ subInputOpt match {

        // StartCalibration is acted on only while the sensor is Installed. The last calibration
        // values are captured into the state before PhysicalSetup, ahead of the first write to the
        // sensor.
        case None ⇒ (state1: State) => pure(state1) andThen (
          onlyIf(Lenses.calCmdSymbol.get(_) == DOCalibration.Cmd.StartCalibration)(
            s => pure(s) andThen (
              //only allow transition if sensor is installed. allows to cancel calibration / set cmd to finish if the sensor has been removed
              onlyIf(_.subState.hardwareInformation.available.value == Availability.Installed)(
                s2 => pure(s2.copy(subState = s2.subState.withCapturedLastCalibrationValues))
                  .andThen(advanceStateTo(S.PhysicalSetup))))))

        case Some(subInput) ⇒ unchangedFor(subInput)
      }

      case S.PhysicalSetup ⇒ subInputOpt match {
        case None ⇒
          // ContinueToInitializeCalibrateHundred writes the manufacturer and enters
          // InitializeCalibrateHundred. That state then waits for ManufacturerChanged.
          onlyIf(Lenses.calCmdSymbol.get(_) == Cmd.ContinueToInitializeCalibrateHundred)(
            s => pure(s)
              .andThen(issueSubActionByState(s => SubAction.WriteManufacturer(s.subState.sensorTechnology.value, s.subState.analogManufacturer, s.subState.hardwareInformation.communicationInterface)))
              .andThen(advanceStateTo(S.InitializeCalibrateHundred))
          )

        case Some(subInput) ⇒ unchangedFor(subInput)
      }

      case S.InitializeCalibrateHundred ⇒ subInputOpt match {
        // Two chained sub-actions: ManufacturerChanged issues SetReferenceValue100, and its
        // ReferenceValueChanged then advances to CalibrateHundred.
        case Some(SubInput.ManufacturerChanged) ⇒
          issueSubActionByState(s => SubAction.SetReferenceValue100(s.subState.sensorTechnology.value))

        case Some(SubInput.ReferenceValueChanged) ⇒
          advanceStateTo(S.CalibrateHundred)

        case Some(subInput) ⇒ unchangedFor(subInput)
        case None ⇒ unchangedForNonSubInput

      }

      case S.CalibrateHundred ⇒ subInputOpt match {
        case Some(subInput) ⇒ unchangedFor(subInput)
        case None ⇒
          onCalibrateHundredCommand

      }

      // Waits only for the outcome of CalibratePoint100; commands are not evaluated here.
      case S.EvaluateCalibration ⇒ subInputOpt match {
        case None ⇒ unchangedForNonSubInput
        case Some(SubInput.Point100Calibrated) ⇒ advanceStateTo(S.PointHundredCalibrated)
        case Some(SubInput.ErrorCalibratePoint) ⇒ handleErrorReasonsOrAdvanceStateTo(S.CalibrateHundred)
        case Some(subInput) ⇒ unchangedFor(subInput)
      }

      case S.PointHundredCalibrated ⇒ subInputOpt match {
        case Some(subInput) ⇒ unchangedFor(subInput)
        case None ⇒
          (state1: State) => locally(onCalibrateHundredCommand(state1)) andThen
            onlyIf(Lenses.calCmdSymbol.get(_) == DOCalibration.Cmd.ContinueToFinishing)(
              advanceStateTo(S.Finishing))
      }

      case S.Finishing ⇒ subInputOpt match {
        case Some(subInput) ⇒ unchangedFor(subInput)
        case None ⇒

          // The subject id of the FinishCalibration command is passed along with the transition
          // back to Idle.
          onlyIf(Lenses.calCmdSymbol.get(_) == DOCalibration.Cmd.FinishCalibration)(
            s => {
              val cmdSubjectId = s.subState.calibration.calCmd.subjectId
              pure(s).andThen(advanceStateTo(S.Idle,Some(cmdSubjectId)))
            }
          )
      }

      // From Error, StartCalibration (sensor Installed) restores the saved values, and
      // CalValuesReset then restarts at PhysicalSetup without passing through Idle.
      case S.Error =>
        subInputOpt match {
          case None =>
            (state1: State) => pure(state1) andThen
              onlyIf(state => (Lenses.calCmdSymbol.get(state) == DOCalibration.Cmd.StartCalibration &&
                  // to allow to Remove the non installed a sensor during calibration we allow the cmd to be Start during and after calibration
                  state.subState.hardwareInformation.available.value == Availability.Installed))(
                issueSubActionByState(state => SubAction.RestoreCalValues(state)))

          case Some(SubInput.CalValuesReset) =>
            advanceStateTo(DOCalibration.State.PhysicalSetup)

          case Some(subInput) => unchangedFor(subInput)
        }

      case S.Cancelling =>
        subInputOpt match {
          case None => unchangedForNonSubInput
          case Some(SubInput.CalValuesReset) => advanceStateTo(DOCalibration.State.Idle)
          case Some(subInput) => unchangedFor(subInput)
        }

    }
  }

  /**
   * Every branch returns a Future of the SubInput that its state expects. A failed future yields
   * no SubInput.
   */
  override protected[this] def interpretSubActionFuture(informationModelRoot: ActorRef, subAction: SubAction)(implicit actorRefFactory: ActorRefFactory,executionContext: ExecutionContext,  timeout: Timeout): Future[SubInput] = {

    // Two minutes for the waits on the sensor; the other calls use the caller's implicit timeout.
    val longTimeout = new Timeout(2L.minutes)

    // Calibration paths depend on position, sensor index and technology, so they are built per
    // action.
    def createIIMPaths(sensorTechnology: SensorTechnology.Symbol) = SensorPaths.DOPaths(halPaths.position, halPaths.universalSensorIndex, sensorTechnology)

    def longWaitFor[V](path: TypedPath[V])(predicate: VariableValue[V] => Boolean) =
      HardwareIMStateMachine.waitFor(informationModelRoot, path)(predicate)(implicitly, implicitly, implicitly, longTimeout)

    def iwc[V](path: TypedPath[V], value: VariableValue[V]) = HardwareIMStateMachine.internalWriteConfirmed(informationModelRoot, path, value)
    def iw[V](path: TypedPath[V], value: VariableValue[V]) = HardwareIMStateMachine.internalWrite(informationModelRoot, path, value)

    // Writes a calibration command to the technology's CalCmd path with the long timeout, passing
    // Cmd.Nothing as the second command argument.
    def internalCalCmd(sensorTechnology: SensorTechnology.Symbol, cmd: CalSymbols.Cmd.Symbol) =
      HardwareIMStateMachine.internalWriteCmd(
        informationModelRoot,
        createIIMPaths(sensorTechnology).CalCmd,
        cmd,
        CalSymbols.Cmd.Nothing)(CalSymbols.Cmd.ValueType, executionContext, implicitLogger, longTimeout, actorRefFactory)

    subAction match {
      case SubAction.WriteManufacturer(sensorTechnology, analogManufacturer, communicationInterface) =>
        // The time is taken before the write so that the later timestamp wait only accepts updates
        // that arrive after it.
        val start = com.renvaro.controller.utils.time.nowUTC
        OnlyIfFuture(communicationInterface.value == CommunicationInterface.Analog) {
          for {
            writtenManufacturer <- HardwareIMStateMachine.internalWriteConfirmed(informationModelRoot, createIIMPaths(sensorTechnology).AnalogManufacturer, analogManufacturer)
            // The wait is done only when the firmware value differs from the previous value;
            // writing the same manufacturer leads straight to ManufacturerChanged.
            _ <- OnlyIfFuture(writtenManufacturer.writtenValueToFirmware.value != writtenManufacturer.previousValue.value) {
              HardwareIMStateMachine.waitForTimeStampChange(informationModelRoot, start, halPaths.TemperatureCompensationCoefficient)
            }
          } yield ()
        } map (_ => SubInput.ManufacturerChanged)

      case SubAction.SetReferenceValue100(sensorTechnology) =>
        val iimPaths = createIIMPaths(sensorTechnology)
        for {
          // Writes 0.0 to CalRef0 and then 100.0 to CalRef1, each confirmed before the next step.
          writtenCalRef0 <- HardwareIMStateMachine.internalWriteConfirmed(informationModelRoot, iimPaths.CalRef0, VariableValue(0.0f))
          writtenCalRef1 <- HardwareIMStateMachine.internalWriteConfirmed(informationModelRoot, iimPaths.CalRef1, VariableValue(100.0f))
        } yield SubInput.ReferenceValueChanged

      // Cancels any running calibration, waits for Idle, starts Cal1, and then races a fresh Cal1
      // timestamp against CalState reaching Error.
      case SubAction.CalibratePoint100(sensorTechnology) =>
        val iimPaths = createIIMPaths(sensorTechnology)
        val start = com.renvaro.controller.utils.time.nowUTC
        for {
          _ <- internalCalCmd(sensorTechnology,CalSymbols.Cmd.Cancel)
          _ <- HardwareIMStateMachine.waitFor(informationModelRoot, iimPaths.CalState)(state => state.value == CalSymbols.State.Idle)
          _ <- internalCalCmd(sensorTechnology, CalSymbols.Cmd.Cal1)
          // either a new calibration value arrives or the calibration runs into an error
          waitForResult <- Future.firstCompletedOf(Seq(
            HardwareIMStateMachine.waitForTimeStampChange(informationModelRoot, start, iimPaths.Cal1)(implicitly, implicitly, implicitly, longTimeout),
            longWaitFor(iimPaths.CalState)(_.value == CalSymbols.State.Error)))
          // After a successful race, it also waits for CalState to return to Idle. Because
          // Future.firstCompletedOf passes on the first completion even if it is a failure, a
          // timeout in either waiter fails the whole action.
          _ <- OnlyIfFuture(waitForResult.value != CalSymbols.State.Error) {
            longWaitFor(iimPaths.CalState)(_.value == CalSymbols.State.Idle)
          }
        } yield if (waitForResult.value == CalSymbols.State.Error) SubInput.ErrorCalibratePoint else SubInput.Point100Calibrated

      case SubAction.RestoreCalValues(state) =>
        val start = com.renvaro.controller.utils.time.nowUTC

        // For an Unknown or unsupported technology nothing is written, and CalValuesReset is
        // returned at once so that Cancelling and Error can still move on.
        if (!DOSensor.supportedDOSensorTechnologies.contains(state.subState.sensorTechnology.value) || state.subState.sensorTechnology.value == SensorTechnology.Unknown){
          logger.info(s"Skipping reset of calibration values due to unsupported sensor technology ${state.subState.sensorTechnology}")
          Future.successful(SubInput.CalValuesReset)
        } else {
          import SystemSubjectId.defaultImplicit
          val iimPaths = createIIMPaths(state.subState.sensorTechnology.value)
          for {
            _ <- internalCalCmd(state.subState.sensorTechnology.value, CalSymbols.Cmd.Cancel)
            _ <- longWaitFor(iimPaths.CalState)(_.value == CalSymbols.State.Idle)
            // Both reference points are always written back, converted to Float; the factors below
            // are written only when slope or offset changed.
            _ <- iwc(iimPaths.CalRef0, state.subState.calibration.universalSensorCalibration.lastCalibrationFactors.firstReferencePoint.map(_.toFloat))
            _ <- iwc(iimPaths.CalRef1, state.subState.calibration.universalSensorCalibration.lastCalibrationFactors.secondReferencePoint.map(_.toFloat))
            // calibration factors only have to be written back if they differ from the last calibration
            _ <- (if (state.subState.calibration.universalSensorCalibration.currentCalibrationFactors.slope.value == state.subState.calibration.universalSensorCalibration.lastCalibrationFactors.slope.value &&
                state.subState.calibration.universalSensorCalibration.currentCalibrationFactors.offset.value == state.subState.calibration.universalSensorCalibration.lastCalibrationFactors.offset.value)
              Future.successful(())
            else
              for {
                // Writes the TPVs, offset (Cal0) and slope (Cal1), then sends Cal4 for the sensor
                // to take them over.
                _ <- iwc(iimPaths.CalTPV0, state.subState.calibration.universalSensorCalibration.lastCalibrationFactors.calTPV0.map(_.toFloat))
                _ <- iwc(iimPaths.CalTPV1, state.subState.calibration.universalSensorCalibration.lastCalibrationFactors.calTPV1.map(_.toFloat))
                _ <- iwc(iimPaths.Cal0, state.subState.calibration.universalSensorCalibration.lastCalibrationFactors.offset.map(_.toFloat))
                _ <- iwc(iimPaths.Cal1, state.subState.calibration.universalSensorCalibration.lastCalibrationFactors.slope.map(_.toFloat))
                _ <- internalCalCmd(state.subState.sensorTechnology.value, CalSymbols.Cmd.Cal4)
                // Waits for a CalRes0 or CalRes1 timestamp later than start, or for Error. Error
                // fails the future with InterpretException, so CalValuesReset is not produced.
                waitForResult <- Future.firstCompletedOf(Seq(
                  longWaitFor(iimPaths.CalRes0)(_.timestamp.>(start)(DateTimeOrdering)),
                  longWaitFor(iimPaths.CalRes1)(_.timestamp.>(start)(DateTimeOrdering)),
                  longWaitFor(iimPaths.CalState)(_.value == CalSymbols.State.Error)))
                _ <- (if (waitForResult.value != CalSymbols.State.Error)
                  longWaitFor(iimPaths.CalState)(_.value == CalSymbols.State.Idle)
                else
                  Future.failed(IMStateMachine.InterpretException("Cal state ran into error")))
              } yield ())
          } yield SubInput.CalValuesReset
        }
    }
  }

  /**
   * Paths from the state to the calibration record, its command VariableValue and the bare command
   * symbol that the transitions compare.
   */
  private[this] object Lenses{
    val calibration = StateMachineLenses.subState ^|-> DOSensor.Lenses.calibration
    val calCmd = calibration ^|-> GenLens[DOSensor.Calibration](_.calCmd)
    val calCmdSymbol = calCmd ^|-> StateMachineLenses.varValueValue
  }

}
