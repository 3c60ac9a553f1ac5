package com.renvaro.controller.common.informationmodel.programming

import scala.collection.mutable.ListBuffer
import scala.concurrent.Future
import akka.actor.{Actor, FSM}
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.utils.logging.{DefaultLoggingComponent, LoggingComponent}
import com.renvaro.controller.common.informationmodel.structure.{Path, PathElement}
import java.util.concurrent.atomic.AtomicInteger
import com.renvaro.controller.common.informationmodel.auth.SystemSubjectId
import com.renvaro.controller.common.informationmodel.constants.{ActiveProgramElements, BaseElements, ProgrammingElements, UnitElements}
import com.renvaro.controller.common.informationmodel.constants.unit.ProgramElements
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Read, ReadResponse, SessionData, Write, WriteMultiple}
import com.renvaro.controller.common.informationmodel.symbollists.{ActiveProgramState, Quality}
import com.renvaro.controller.common.informationmodel.symbollists.Program.{State => ProgramState}
import com.renvaro.controller.common.informationmodel.variables.{ValueOnly, ValueType, VariableValue}
import org.joda.time.{Duration, DateTime}
import com.renvaro.controller.utils.time.InfiniteDuration
import com.renvaro.controller.utils.akka.{ActorSystemComponent, ActorSystemNamespacedConfigComponent, RichActorRef}
import com.renvaro.controller.common.informationmodel.events.{Event, EventAdded, Events, RemoteAwareLocalizer, RemoteLocalizableValue}
import com.renvaro.controller.common.informationmodel.events.backends.ForwarderEventSinkComponent
import com.renvaro.controller.common.informationmodel.programming.ProgrammingComponent.NoProgram
import com.renvaro.controller.utils.compiler.CompilerHelper

trait ProgrammingExecutionComponent extends DefaultLoggingComponent with ActorSystemNamespacedConfigComponent {
  selfComponent: ProgrammingComponent with ForwarderEventSinkComponent with LoggingComponent with ProgrammingActorApiComponent with ProgrammingActorComponent with ActorSystemComponent =>

  /**
   * Tries to determine the last timestamp the device controlled is known to have been powered off.
   * If a timestamp is returned, the time the program execution was interrupted is reported when it is resumed.
   * @return The timestamp of the last power off event or None
   */
  def lastPowerOffTimestamp: Option[DateTime] = None

  import Api._

  def unitPath: Path

  /**
   * Lazy because unitPath is abstract. A strict val here would be evaluated during trait
   * initialization, before an implementing class has set unitPath.
   */
  protected[this] lazy val ActiveProgramPath = (unitPath / ProgramElements.ActiveProgramElement).canonicalized
  protected[this] lazy val ActiveProgramIdPath = (ActiveProgramPath / ProgramElements.ProgramIdElement).canonicalized
  protected[this] lazy val ActiveProgramNamePath = (ActiveProgramPath / BaseElements.NameElement).canonicalized
  protected[this] lazy val ActiveProgramDurationPath = (ActiveProgramPath / ProgramElements.ProgramDurationElement).canonicalized
  protected[this] lazy val ActiveProgramRuntimePath = (ActiveProgramPath / ProgramElements.ProgramRuntimeElement).canonicalized
  protected[this] lazy val ActiveProgramStatePath = (ActiveProgramPath / ProgramElements.ProgramStateElement).canonicalized

  protected[this] lazy val ProgrammingPath = (unitPath / UnitElements.ProgrammingElement).canonicalized
  protected[this] lazy val ActiveProgramEAIPath = (ProgrammingPath / ProgrammingElements.ActiveProgramElement).canonicalized
  protected[this] lazy val ActiveProgramStateEAIPath = (ActiveProgramEAIPath / ActiveProgramElements.StateElement).canonicalized
  protected[this] lazy val ActiveProgramNameEAIPath = (ActiveProgramEAIPath / ActiveProgramElements.NameElement).canonicalized
  protected[this] lazy val ActiveProgramDurationEAIPath = (ActiveProgramEAIPath / ActiveProgramElements.ProgramDurationElement).canonicalized
  protected[this] lazy val ActiveProgramRuntimeEAIPath = (ActiveProgramEAIPath / ActiveProgramElements.ProgramRuntimeElement).canonicalized
  protected[this] lazy val ActiveProgramStartTimeEAIPath = (ActiveProgramEAIPath / ActiveProgramElements.ProgramStartTimeElement).canonicalized
  protected[this] lazy val ActiveProgramTotalStepsEAIPath = (ActiveProgramEAIPath / ActiveProgramElements.TotalStepsElement).canonicalized
  protected[this] lazy val ActiveProgramStepIndexEAIPath = (ActiveProgramEAIPath / ActiveProgramElements.StepIndexElement).canonicalized
  protected[this] lazy val ActiveProgramStepNameEAIPath = (ActiveProgramEAIPath / ActiveProgramElements.StepNameElement).canonicalized
  protected[this] lazy val ActiveProgramStepStartTimeEAIPath = (ActiveProgramEAIPath / ActiveProgramElements.StepStartTimeElement).canonicalized
  protected[this] lazy val ActiveProgramStepRuntimeEAIPath = (ActiveProgramEAIPath / ActiveProgramElements.StepRuntimeElement).canonicalized
  protected[this] lazy val ActiveProgramStepDurationEAIPath = (ActiveProgramEAIPath / ActiveProgramElements.StepDurationElement).canonicalized

  protected[this] lazy val RunsPath = (ProgrammingPath / ProgrammingElements.RunsElement).canonicalized
  protected[this] lazy val ProgramsPath = (ProgrammingPath / ProgrammingElements.ProgramsElement).canonicalized

  val programmingExecutionActor: akka.actor.ActorRef

  trait ProgrammingExecutionActor extends Actor with FSM[Api.State, Api.Data] with DefaultLogging {
    selfMustMixIn: InformationModelComponent =>

    private[this] val buffer: ListBuffer[Any] = ListBuffer.empty

    /**
     * Appending means unstashAll re-sends the stashed messages oldest first.
     */
    private[this] def stash(msg: Any) {
      buffer.append(msg)
    }
    private[this] def unstashAll() {
      buffer.foreach {
        self ! _
      }
      // The sends above only enqueue, so clearing afterwards drops nothing that is still needed.
      buffer.clear()
    }

    /**
     * Implement to react on a found program running already in information model as active.
     * In particular the program needs to recover the information model in the method and might want to
     * restart its execution depending on the capabilities of the program and the device.
     * <br/><br/>
     * Implementation must be synchronous and should send information to the information model via the !<- method.
     * @param program the active program found
     */
    protected[this] def recover(program: ActiveProgram)

    /**
     * Indicates if initialization is completed and therefore the actor can be used
     * @return true if the actor is initialized and can be used safely
     */
    protected[this] def isInitialized: Boolean = Api.lastExecutionId >= -1

    /**
     * An override must still call Api.initExecutionId at some point, or the actor never leaves
     * Initializing. Initializing always carries NoData, so the Int case matches any Int.
     */
    protected[this] def handleEventInInitializing: PartialFunction[Event, Unit] = {
      case Event(lastExecutionId: Int, NoData) =>
        Api.initExecutionId(lastExecutionId)
      case Event(msg, _) =>
        stash(msg)
    }

    private[this] def selectState: PartialFunction[Unit, State] = {
      case _ =>
        if (isInitialized) {
          // Stashed messages are re-sent to self, so they queue behind whatever is already in the
          // mailbox and are handled in Idle, not Initializing.
          unstashAll()
          goto(Idle)
        } else {
          stay()
        }
    }

    startWith(Api.Initializing, Api.NoData)
    // selectState runs after every event handled in Initializing. The actor stays there, stashing,
    // until an execution id has been set.
    when(Api.Initializing)(handleEventInInitializing andThen selectState)

    // trigger initialization with lastExecutionId
    override def preStart() {
      super.preStart()
      // Any Int reaching the actor in Initializing is taken as the last execution id. -1 is enough
      // to make isInitialized true.
      self ! -1
    }

    /**
     * Resumes an interrupted program execution, possibly with updating the metadata.
     * <br/><br/>
     * Must return immediately with its own thread as execution context.
     * @param program the program to resume
     * @param resumedExecutionId the execution id of the interrupted run
     */
    protected[this] def resume(program: Program, resumedExecutionId: Int = Api.lastExecutionId)

    /**
     * Connects to the device controlled and sends all commands necessary to start the execution of the
     * program selected
     * @param prg the program to execute
     * <br/><br/>
     * Must return immediately with its own thread as execution context.
     * @return Data object containing all information relevant especially the start time of the program
     */
    protected[this] def execute(prg: Program, sessionData: SessionData): Data

    /**
     * Do not override. Implement execute function instead.
     * @param program the program to execute
     * @param sessionData the user requesting the execution
     * @return the state data returned by execute
     */
    protected[this] def executeProgram(program: Program, sessionData: SessionData): Data = {
      // The start writes are sent before execute runs, so the information model shows the program
      // as running before the device commands go out.
      informationModelRoot !<- WriteMultiple(startWrites(program, sessionData))
      execute(program, sessionData)
    }

    /**
     * Sends the commands necessary to stop the execution
     * <br/><br/>
     * Must return immediately with its own thread as execution context.
     */
    protected[this] def stopExecution() {
      informationModelRoot !<- WriteMultiple(stopWrites)
    }

    /**
     * Sends the necessary commands to finish the execution
     * <br/><br/>
     * Must return immediately with its own thread as execution context.
     */
    protected[this] def finishExecution() {
      informationModelRoot !<- WriteMultiple(finishWrites)
    }

    /**
     * Produce writes that need to be executed when program execution ends.
     * @param endState The state the program ended up in eg @see [[com.renvaro.controller.common.informationmodel.symbollists.Program.State.Finished]]
     * @return writes that need to happen on program end
     */
    protected[this] def programEndWrites(endState: ProgramState.Symbol): Seq[AddressedV2[Write[_]]] = {
      import SessionData.defaultSystem.subjectId
      Seq(
        AddressedV2(ActiveProgramIdPath, SessionData.defaultSystem, Write(
          VariableValue(NoProgram)
        )),
        AddressedV2(ActiveProgramNamePath, SessionData.defaultSystem, Write(
          VariableValue("")
        )),
        AddressedV2(ActiveProgramDurationPath, SessionData.defaultSystem, Write(
          VariableValue(Duration.ZERO)
        )),
        AddressedV2(ActiveProgramRuntimePath, SessionData.defaultSystem, Write(
          VariableValue(Duration.ZERO)
        )),
        AddressedV2(ActiveProgramStatePath, SessionData.defaultSystem, Write(
          VariableValue(endState)
        ))
      )
    }

    /**
     * Produce writes for the Programming > ActiveProgramElement related elements that need to happen on program end.
     * @param endState the state the active program element should end in
     * @return A sequence of Writes needed to move the Active program to the endstate
     */
    protected[this] def programEndWrites(endState: ActiveProgramState.Symbol)
                                        (implicit methodSignatureDistinctor: Boolean = true): Seq[AddressedV2[Write[_]]] =
    {
      // The implicit parameter only gives this overload a signature distinct from the ProgramState
      // one and carries no meaning. Passing it to use keeps it referenced.
      CompilerHelper.use(methodSignatureDistinctor)
      import SessionData.defaultSystem.subjectId
      Seq(
        AddressedV2(ActiveProgramDurationEAIPath, SessionData.defaultSystem, Write(
          VariableValue(Duration.ZERO, quality = Quality.BadNotConnected)
        )),
        AddressedV2(ActiveProgramRuntimeEAIPath, SessionData.defaultSystem, Write(
          VariableValue(Duration.ZERO, quality = Quality.BadNotConnected)
        )),
        AddressedV2(ActiveProgramNameEAIPath, SessionData.defaultSystem, Write(
          VariableValue("", quality = Quality.BadNotConnected)
        )),
        AddressedV2(ActiveProgramStateEAIPath, SessionData.defaultSystem, Write(
          VariableValue(endState)
        )),
        AddressedV2(ActiveProgramStartTimeEAIPath, SessionData.defaultSystem, Write(
          VariableValue(new DateTime(0L), quality = Quality.BadNotConnected)
        ))
      )
    }

    /**
     * Produce writes that need to happen when an execution is manually stopped.
     * @return sequence of writes to be executed when execution is stopped
     */
    protected[this] def stopWrites: Seq[AddressedV2[Write[_]]] =
      // Both subtrees are updated: the unit's active program ends as Stopped, the programming
      // active program as AbortedByUser.
      programEndWrites(ProgramState.Stopped) ++ programEndWrites(ActiveProgramState.AbortedByUser)

    /**
     * Produce writes that need to happen when an execution is finished and no further steps need to be executed.
     * @return A sequence of write statements that need to be executed
     */
    protected[this] def finishWrites: Seq[AddressedV2[Write[_]]] =
      // Same two-subtree update as stopWrites, with the end states Finished and Completed.
      programEndWrites(ProgramState.Finished) ++ programEndWrites(ActiveProgramState.Completed)

    /**
     * An unknown duration is reported as zero and an infinite one as InfiniteDuration, so readers
     * cannot tell an unknown duration from a zero-length program.
     */
    private[this] def getProgramDuration(program: Program): Duration = {
      // duration for the active program duration variable
      program.metadata.overallRuntime match {
        case FiniteProgramDuration(duration) =>
          duration
        case InfiniteProgramDuration =>
          InfiniteDuration
        case UnknownProgramDuration =>
          logger.debug("Program duration is unknown by execution!")
          Duration.ZERO
      }
    }
    /**
     * Infinite and unknown durations both become zero with BadNotConnected quality, so this path
     * never holds InfiniteDuration.
     */
    private[this] def getProgramDurationEAI(program: Program): VariableValue[Duration] = {
      // value for the active program duration variable, marked bad if no finite duration is known
      program.metadata.overallRuntime match {
        case FiniteProgramDuration(duration) =>
          VariableValue(duration, quality = Quality.Good)
        case InfiniteProgramDuration =>
          VariableValue(Duration.ZERO, quality = Quality.BadNotConnected)
        case UnknownProgramDuration =>
          logger.debug("Program duration is unknown by execution!")
          VariableValue(Duration.ZERO, quality = Quality.BadNotConnected)
      }
    }

    /**
     * The start time is always now, even when programRuntime is non-zero. Both runtime variables
     * get the same programRuntime.
     */
    private[this] def genericStartWrites(program: Program, sessionData: SessionData, programRuntime: Duration): Seq[AddressedV2[Write[_]]] = {
      import sessionData.subjectId
      Seq(
        AddressedV2(ActiveProgramIdPath, sessionData, Write(VariableValue(program.metadata.id))),
        AddressedV2(ActiveProgramNamePath, sessionData, Write(VariableValue(program.metadata.name))),
        AddressedV2(ActiveProgramDurationPath, sessionData, Write(VariableValue(getProgramDuration(program)))),
        AddressedV2(ActiveProgramRuntimePath, sessionData, Write(VariableValue(programRuntime))),
        AddressedV2(ActiveProgramStatePath, sessionData, Write(VariableValue(ProgramState.Running))),
        AddressedV2(ActiveProgramDurationEAIPath, sessionData, Write(getProgramDurationEAI(program))),
        AddressedV2(ActiveProgramRuntimeEAIPath, sessionData, Write(VariableValue(programRuntime))),
        AddressedV2(ActiveProgramNameEAIPath, sessionData, Write(VariableValue(program.metadata.name))),
        AddressedV2(ActiveProgramStateEAIPath, sessionData, Write(VariableValue(ActiveProgramState.Running))),
        AddressedV2(ActiveProgramStartTimeEAIPath, sessionData, Write(VariableValue(DateTime.now())))
      )
    }

    /**
     * Produce write statements that are necessary to signal start of a program.
     *
     * @param program program that was started
     * @param sessionData session data for the user that started the program
     * @param programRuntime duration to set as programRuntime, defaults to zero.
     * @return the writes to execute on program start
     */
    protected[this] def startWrites(program: Program, sessionData: SessionData, programRuntime: Duration = Duration.ZERO): Seq[AddressedV2[Write[_]]] =
      genericStartWrites(program, sessionData, programRuntime)

    when(Idle) {
      case Event(ResumeProgram, _) =>
        // The stored active program id decides what to resume. Its ReadResponse is handled in
        // Resuming.
        informationModelRoot ! AddressedV2(ActiveProgramIdPath, SessionData.defaultSystem, Read)
        goto(Resuming)
      case Event(StartProgram(program, sessionData), _) =>
        goto(Executing) using executeProgram(program, sessionData)
    }
    when(Resuming) {
      // An id equal to NoProgram means nothing was running, so there is nothing to resume.
      case Event(ReadResponse(ActiveProgramIdPath, ValueOnly(NoProgram)), _) =>
        goto(Idle)
      // The program is looked up by id and the reply comes back as a Details message, handled
      // below.
      case Event(ReadResponse(ActiveProgramIdPath, ValueOnly(ValueType.LongValueType(programId))), _) =>
        programmingActor ! ProgrammingActorApi.GetProgramForId(programId)
        stay()
      // Resuming stays in this state until resume reports ResumedProgram, or until a StopProgram
      // or FinishProgram arrives.
      case Event(ProgrammingActorApi.Details(program: Program, ProgrammingActorApi.Valid, _, _), _) =>
        resume(program) // resume will do its own thing. Success is signaled by ResumedProgram(data) and failure by some other MSG like Stop or Finish
        stay()
      // A program found but not Valid is not resumed. The information model is cleared as if
      // stopped, and the run is reported under the last execution id.
      case Event(ProgrammingActorApi.Details(program: Program, _, _, _), _) =>
        stopExecution()
        Events.programNotResumedEvent(Api.lastExecutionId, program.metadata.name,
          ActiveProgramEAIPath, Some(SystemSubjectId.default),
          Some((RunsPath / BaseElements.numberedElement(Api.lastExecutionId)).canonicalized)
        ).submit()
        goto(Idle)
      case Event(ResumedProgram(data), _) =>
        goto(Executing) using data
      case Event(StopProgram(_), _) =>
        logger.debug("Continuation of current program aborted! Cleaning up information model.")
        stopExecution()
        goto(Idle)
      case Event(FinishProgram, _) =>
        finishExecution()
        goto(Idle)
    }
    when(Executing) {
      // Handled only with ActiveProgram data, so recover always gets the running program.
      case Event(RecoverProgram, activeProgram: Api.ActiveProgram) =>
        recover(activeProgram)
        stay()
      // Also matches the bare StopProgram object, which carries the default system session.
      case Event(stop : StopProgram, activeProgram: Api.ActiveProgram) =>
        stopExecution()
        Events.programManuallyStopped(activeProgram.program.metadata.name,
          ActiveProgramEAIPath, Some(stop.sessionData.subjectId),
          Some((RunsPath / PathElement(activeProgram.executionId.toString)).canonicalized)
        ).submit()
        // Data is reset so the next Executing phase cannot see this run's ActiveProgram.
        goto(Idle) using Api.NoData
      case Event(FinishProgram, activeProgram: Api.ActiveProgram) =>
        finishExecution()
        Events.programFinished(activeProgram.program.metadata.name,
          ActiveProgramEAIPath, Some(SessionData.defaultSystem.subjectId),
          Some((RunsPath / PathElement(activeProgram.executionId.toString)).canonicalized)
        ).submit()
        goto(Idle) using Api.NoData
    }

    onTransition {
      // Must precede the generic case, which matches a transition from any state, including
      // Resuming.
      case Resuming -> Executing =>
        nextStateData match {
          case _ : ActiveProgram =>
            logger.debug("Transition with active program from Resuming state to state Executing.")
          // The transition is not blocked; data that is not an ActiveProgram is only logged.
          case data =>
            logger.error(s"Unexpected state data for programming FSM state 'Resuming' while resuming program: $data")
        }
      case from -> Executing =>
        nextStateData match {
          case _ : ActiveProgram =>
            logger.debug("Transition with active program from any state to state Executing.")
          case data =>
            logger.error(s"Unexpected state data for programming FSM state '$from' while starting program: $data")
        }
    }
  }

  object Api {
    sealed trait State

    case object Initializing extends State
    case object Idle extends State
    case object Resuming extends State
    case object Executing extends State

    trait Data

    case object NoData extends Data

    trait ActiveProgram extends Data {
      def executionId: Int
      def program: Program
    }

    trait Message
    /**
     * @param program the program to start
     * @param sessionData the user which sends this message
     */
    case class StartProgram(program: Program, sessionData: SessionData)
    case object ResumeProgram extends Message
    case object RecoverProgram extends Message

    /**
     * @param sessionData the user which manually stopped a program
     */
    case class StopProgram(sessionData: SessionData) extends Message
    /**
     * Extending the case class lets the bare object be sent as a stop by the system user, and lets
     * it match both `stop: StopProgram` and `StopProgram(_)`.
     */
    object StopProgram extends StopProgram(SessionData.defaultSystem)
    case object FinishProgram extends Message

    /**
     * Used internally, not for receiving from outside
     */
    private[programming] case class ResumedProgram(data: Data) extends Message

    /**
     * Starts below -1 so isInitialized is false until initExecutionId runs. After the -1 sent in
     * preStart, the first nextExecutionId returns 0. After a stored id n it returns n + 1.
     */
    private[this] val _lastExecutionId = new AtomicInteger(-2)
    private[programming] def lastExecutionId = _lastExecutionId.get()
    private[programming] def initExecutionId(fromDb: Int) { _lastExecutionId.set(fromDb) }
    private[programming] def nextExecutionId = _lastExecutionId.incrementAndGet()
  }

  protected[this] def programStartedEvent(active : ActiveProgram, sessionData: SessionData)(implicit timeout: Timeout): Future[EventAdded] = {
    eventSink.acknowledgedSubmit(Events.programStartedEvent(
      ActiveProgramEAIPath,
      Some(sessionData.subjectId),
      Some((RunsPath / BaseElements.numberedElement(active.executionId)).canonicalized)
    )(active.executionId, active.program.metadata.name))
  }
  protected[this] def programResumedEvent(active: ActiveProgram)(implicit timeout: Timeout): Future[EventAdded] = {
    def durationLocalizer: RemoteAwareLocalizer[Duration] = RemoteAwareLocalizer.DurationRemoteAwareLocalizer
    val timestamp = DateTime.now()
    // The gap is the time from the last power off to now, e.g. power off at 10:00 and resume at
    // 10:05 gives a duration of 5 minutes.
    val resumedAfter = lastPowerOffTimestamp.map(new Duration(_, timestamp))
    // Without a known power-off time, the event reports an indeterminate interruption instead of a
    // duration.
    val event = resumedAfter.fold[Event](
      Events.programResumedAfterIndeterminedDurationEvent(
        active.executionId, active.program.metadata.name,
        ActiveProgramEAIPath,
        Some(SystemSubjectId.default),
        Some((RunsPath / BaseElements.numberedElement(active.executionId)).canonicalized)
      )
    ) { after =>
      Events.programResumedEvent(
        ActiveProgramEAIPath,
        Some(SystemSubjectId.default),
        Some((RunsPath / BaseElements.numberedElement(active.executionId)).canonicalized)
      )(active.executionId, active.program.metadata.name, RemoteLocalizableValue(after)(durationLocalizer))
    }
    // The returned future completes once the sink acknowledges the event.
    eventSink.acknowledgedSubmit(event)
  }
}
