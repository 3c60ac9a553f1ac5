/*
 * Runs parameter-sequence programs as a state machine actor. Each step applies its parameter
 * settings, and a timer adds elapsed time to the step and program runtimes. Those runtimes are
 * written into the information model, both under the active-program paths and under their EAI
 * counterparts. When a step's runtime reaches its duration, the repeat mode picks the next step,
 * and running past the last step sends FinishProgram. Start, resume and recovery all go through
 * executeStep, which returns the new state data at once. It fires the started or resumed event and
 * applies the step's parameters later, in future callbacks. The timer starts on entering Executing
 * and is cancelled on leaving it, as well as on stop and finish.
 */
package com.renvaro.controller
package common
package informationmodel
package programming
package parametersequence

import scala.concurrent.{ ExecutionContext, Future }
import scala.concurrent.duration.DurationLong
import scala.util.{ Failure, Success }

import org.joda.time.{ DateTime, Duration }
import org.joda.time.Duration.ZERO

import akka.pattern.ask
import akka.util.Timeout

import com.renvaro.controller.common.informationmodel.auth.SystemSubjectId
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.constants.unit.ProgramElements
import com.renvaro.controller.common.informationmodel.events.{ EventAdded, Events, RemoteAwareLocalizer, RemoteLocalizableValue }
import com.renvaro.controller.common.informationmodel.events.backends.ForwarderEventSinkComponent
import com.renvaro.controller.common.informationmodel.messages.{ AddressedV2, Read, ReadResponse, SessionData, Write, WriteMultiple }
import com.renvaro.controller.common.informationmodel.programming.utils.Exceptions.FunctionDisabledException
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.symbollists.{ ActiveProgramState, Quality }
import com.renvaro.controller.common.informationmodel.ui.localization.ItemLocalizationComponent
import com.renvaro.controller.common.informationmodel.variables.{ ValueOnly, ValueType, VariableValue }
import com.renvaro.controller.utils.akka.{ ActorSystemComponent, RichActorRef }
import com.renvaro.controller.utils.compiler.CompilerHelper
import com.renvaro.controller.utils.logging.LoggingComponent
import com.renvaro.controller.utils.time.{ DurationIsNumeric, JodaConvertibleDuration, RichDuration }

import RepeatMode.{ RepeatAll, StayInLastStep }

/**
 * Execution side of parameter-sequence programming; the self-type pulls in config, localization,
 * event sink, actor API and actor system components used below.
 */
trait ParameterSequenceProgrammingExecutionComponent extends ProgrammingExecutionComponent {
  self: ParameterSequenceProgrammingComponent with ItemLocalizationComponent with LoggingComponent with InformationmodelConfigComponent with ForwarderEventSinkComponent with ProgrammingActorApiComponent with ProgrammingActorComponent with ActorSystemComponent =>

  /**
   * Lazy, so each path is built on first access instead of while the trait is being initialized.
   */
  protected[this] lazy val ActiveProgramStepIndexPath: CanonicalPath              = (ActiveProgramPath / ProgramElements.StepIndexElement).canonicalized
  protected[this] lazy val ActiveProgramStepDurationPath: CanonicalPath           = (ActiveProgramPath / ProgramElements.StepDurationElement).canonicalized
  protected[this] lazy val ActiveProgramStepRuntimePath: CanonicalPath            = (ActiveProgramPath / ProgramElements.StepRuntimeElement).canonicalized
  protected[this] lazy val ActiveProgramTotalStepsPath: CanonicalPath            = (ActiveProgramPath / ProgramElements.TotalStepsElement).canonicalized
  protected[this] lazy val ActiveProgramRepeatModePath: CanonicalPath             = (ActiveProgramPath / ProgramElements.ProgramRepeatModeElement).canonicalized

  /**
   * The step number in the event is 1-based, so index 0 is reported as step 1. A starting step
   * gives a started event; otherwise a resumed event carries the runtime reached so far. The run
   * path is RunsPath followed by the numbered execution id.
   */
  protected[this] def programStepExecutedEvent(active: PSActorApi.PSActiveProgram, currentStepRuntime: Duration, isStepStarting: Boolean)(implicit timeout: Timeout): Future[EventAdded] = {
    import active._
    val ev = 
      if(isStepStarting){
        Events.programStepStartedEvent(
            ActiveProgramEAIPath,
            Some(SystemSubjectId.default),
            Some((RunsPath / BaseElements.numberedElement(executionId)).canonicalized))(
            executionId,
            program.metadata.name,
            currentStepIndex + 1)

      }else{
        // The runtime is wrapped with a duration localizer so it can be rendered as a localized
        // value.
        val localizer = RemoteAwareLocalizer.DurationRemoteAwareLocalizer
        Events.programStepResumedEvent(
            ActiveProgramEAIPath,
            Some(SystemSubjectId.default),
            Some((RunsPath / BaseElements.numberedElement(executionId)).canonicalized))(
            executionId,
            program.metadata.name,
            currentStepIndex + 1,
            RemoteLocalizableValue(currentStepRuntime)(localizer)
            )
      }
    // The returned future completes when the event sink acknowledges the event, and
    // applyStepParameters waits on it.
    eventSink acknowledgedSubmit ev
  }

  object PSActorApi {

    /**
     * Self-message sent by the scheduler from startTimer and handled only in the Executing state.
     */
    private[parametersequence] case object Tick

    /**
     * State data while executing: runtimes are held as Joda durations, and currentStepIndex is
     * 0-based into program.instructions.steps.
     */
    case class PSActiveProgram(executionId: Int, program: Program, currentStepIndex: Int, stepRuntime: Duration, programRuntime: Duration) extends Api.ActiveProgram

  }

  trait ParameterSequenceProgrammingExecutionActor extends ProgrammingExecutionActor with DefaultLogging{
    actorSelf : InformationModelComponent =>

    import Api._
    import PSActorApi._
    import context.dispatcher
    import informationmodelConfig.timeout.informationModelAsk

    /**
     * The pending scheduler handle, or None when no tick timer is running.
     */
    private[this] var timerOpt: Option[akka.actor.Cancellable] = None
    /**
     * System.nanoTime of the previous tick, or of the timer start; it stays 0 until startTimer
     * sets it.
     */
    private[this] var lastTick: Long = _ //nanoseconds
    /**
     * 10 * 100 = 1000 ms, so ticks come once a second and round() snaps to whole seconds.
     */
    private[this] val tickDuration: Long = 10l * 100l //milliseconds
    
    // rounds to the nearest multiple of the tick duration
    private[this] def round(unrounded: Duration): Duration = {
      // Adding half a tick and cutting off the remainder rounds half up, e.g. 1499 ms gives 1999 -
      // 999 = 1000 ms and 1500 ms gives 2000 ms.
      val half:Long = tickDuration / 2l
      val rounded = (unrounded.getMillis + half) - ((unrounded.getMillis + half) % tickDuration)
      Duration millis rounded
    }
    
    /**
     * Overload with total steps and repeat mode, used when starting, resuming and ending. Repeat
     * mode defaults to NoRepeat, and only the step runtime is rounded here.
     */
    private[this] def imUpdateMessages(
        index: Int, 
        duration: Duration,
        runtime: Duration,
        numSteps: Int,
        repeatMode: RepeatMode.Symbol = RepeatMode.NoRepeat,
        sessionData: SessionData): Seq[AddressedV2[Write[_]]] = {
      import sessionData.subjectId
      Seq(
            AddressedV2(ActiveProgramStepIndexPath, sessionData, Write(VariableValue[Int](index))),
            AddressedV2(
                ActiveProgramStepDurationPath, 
                sessionData,
                Write(VariableValue[Duration](duration))),
            AddressedV2(ActiveProgramStepRuntimePath, sessionData, Write(VariableValue[Duration](round(runtime)))),
            AddressedV2(ActiveProgramTotalStepsPath, sessionData, Write(VariableValue[Int](numSteps))),
            AddressedV2(ActiveProgramRepeatModePath, sessionData, Write(VariableValue[RepeatMode.Symbol](repeatMode)(RepeatMode.ValueType, subjectId)))
            )
    }
    
    /**
     * Overload used by executeStep: it writes the rounded program runtime to both runtime paths
     * instead of total steps and repeat mode. A Duration in the fourth position selects this
     * overload; an Int selects the one above.
     */
    private[this] def imUpdateMessages(
        index: Int, 
        duration: Duration,
        runtime: Duration,
        programRuntime: Duration,
        sessionData: SessionData): Seq[AddressedV2[Write[_]]] = {
      import sessionData.subjectId
      Seq(
            AddressedV2(ActiveProgramStepIndexPath, sessionData, Write(VariableValue[Int](index))),
            AddressedV2(
                ActiveProgramStepDurationPath, 
                sessionData,
                Write(VariableValue[Duration](duration))),
            AddressedV2(ActiveProgramStepRuntimePath, sessionData, Write(VariableValue[Duration](round(runtime)))),
            AddressedV2(ActiveProgramRuntimePath, sessionData, Write(VariableValue[Duration](round(programRuntime)))),
            AddressedV2(ActiveProgramRuntimeEAIPath, sessionData, Write(VariableValue[Duration](round(programRuntime))))
            )
    }

    /**
     * Passes the program-state overload straight through to the inherited writes.
     */
    override protected[this] def programEndWrites(endState: symbollists.Program.State.Symbol): Seq[AddressedV2[Write[_]]] =
      super.programEndWrites(endState)
    
    /**
     * The implicit parameter list with a default gives this overload its own JVM signature, yet
     * callers still pass only the state.
     */
    override protected[this] def programEndWrites(endState: ActiveProgramState.Symbol)(implicit methodSignatureDistinctor:Boolean = true): Seq[AddressedV2[Write[_]]] = {
      import SessionData.defaultSystem.subjectId
      // The fourth argument is an Int, so the first overload is used: index 0, zero durations, 0
      // steps and NoRepeat. The EAI step variables are then marked BadNotConnected with default
      // values and an epoch start time.
      super.programEndWrites(endState) ++ imUpdateMessages(0, ZERO, ZERO, 0, sessionData = SessionData.defaultSystem) ++ 
         Seq(
                 AddressedV2(
                     ActiveProgramTotalStepsEAIPath, 
                     SessionData.defaultSystem,
                     Write(VariableValue[Int](
                         value = ValueType.IntValueType.default,
                         quality = Quality.BadNotConnected))),
          AddressedV2(ActiveProgramStepIndexEAIPath, 
              SessionData.defaultSystem,
              Write(VariableValue[Int](
                  value = ValueType.IntValueType.default,
                  quality = Quality.BadNotConnected))),
              AddressedV2(ActiveProgramStepStartTimeEAIPath, 
                  SessionData.defaultSystem,
                  Write(VariableValue[DateTime](
                      value = new DateTime(0l),
                      quality = Quality.BadNotConnected))),
                          AddressedV2(ActiveProgramStepRuntimeEAIPath, 
                              SessionData.defaultSystem,
                              Write(VariableValue[Duration](
                                  value = ValueType.DurationValueType.default,
                                  quality = Quality.BadNotConnected))),
                       AddressedV2(ActiveProgramStepDurationEAIPath, 
                 SessionData.defaultSystem,
                 Write(VariableValue[Duration](
                     value = ValueType.DurationValueType.default,
                     quality = Quality.BadNotConnected))))
    }
    
    /**
     * Initial writes for a fresh start. They describe step 0 with zero runtime, the first step's
     * duration, the step count and repeat mode, and a step start time of now.
     */
    protected[this] override def startWrites(program:Program,sessionData:SessionData,programRuntime: Duration = ZERO ): Seq[AddressedV2[Write[_]]] = {
      import program._
      import sessionData.subjectId
      // head throws on an empty step list; execute's require rejects such programs before a run
      // starts.
      val firstStep = instructions.steps.head
      
      super.startWrites(program, sessionData, programRuntime) ++
      imUpdateMessages(
          index = 0, 
          duration = firstStep.duration,
          runtime = Duration.ZERO,
          numSteps = instructions.steps.size,
          repeatMode = instructions.repeatMode,
          sessionData = sessionData) ++ Seq(
              AddressedV2(
                  ActiveProgramTotalStepsEAIPath, 
                  sessionData,
                  Write(
                      VariableValue[Int](instructions.steps.size))),
             AddressedV2(ActiveProgramStepIndexEAIPath, sessionData, Write(VariableValue[Int](0))),
             AddressedV2(ActiveProgramStepStartTimeEAIPath, sessionData, Write(VariableValue[DateTime](DateTime.now()))),
             AddressedV2(ActiveProgramStepRuntimeEAIPath, sessionData, Write(VariableValue[Duration](ValueType.DurationValueType.default))),
             AddressedV2(ActiveProgramStepDurationEAIPath, sessionData, Write(VariableValue[Duration](firstStep.duration))))
         
    }

    /**
     * The timer is cancelled before delegating, so no further Tick reaches the stopped program.
     */
    override protected[this] def stopExecution(): Unit = {
      stopTimer()
      super.stopExecution()
    }

    override protected[this] def finishExecution(): Unit = {
      stopTimer()
      super.finishExecution()
    }

    onTransition {
      case _ -> Executing =>
        nextStateData match {
          // The timer runs only when the data entering Executing is an ActiveProgram; any other
          // data is logged and no timer starts.
          case ap: Api.ActiveProgram => startTimer()
          case _ => logger.error(s"Unexpected state data for programming FSM state 'Executing' while starting program: ${ nextStateData }")
        }
      // Leaving Executing for any state cancels the timer, in addition to the explicit stop and
      // finish paths.
      case Executing -> _ => stopTimer() //no matter where we are going, it's not executing, so we definitely need to stop timer
    }

    //executing: tick every second
    when(Executing) {
      // Elapsed time comes from System.nanoTime rather than the nominal 1000 ms, so scheduler
      // jitter is counted. For example, 4000 ms plus a 1003 ms delta rounds to 5000 ms.
      case Event(Tick, PSActiveProgram(id, program, stepIndex, runtime, programRuntime)) =>
        val step = program.instructions.steps(stepIndex)
        val now = System.nanoTime
        val runtimeDelta: Duration = (now - lastTick).nanos.asJoda

        // A var because it is reset to ZERO when the step completes.
        var newStepRT: Duration = round(runtime + runtimeDelta)
        val newProgRT: Duration = round(programRuntime + runtimeDelta)
        val sessionData = SessionData.defaultSystem
        import sessionData.subjectId
        // Stored before any writes, so the next delta starts from this tick.
        lastTick = now
        // The step is complete once its rounded runtime reaches the step duration, compared with
        // the DurationIsNumeric ordering.
        if (Ordering.Implicits.infixOrderingOps(newStepRT)(DurationIsNumeric) >= step.duration) {

          // the current step is finished

          //calculate new step index
          val nextStepIndex = program.instructions.repeatMode match {
            // With 3 steps at index 2: RepeatAll wraps to 0, StayInLastStep keeps 2, and other
            // modes give 3, which makes executeStep finish the program.
            case RepeatAll if stepIndex == program.instructions.steps.size - 1 => 0
            case StayInLastStep if stepIndex == program.instructions.steps.size - 1 => stepIndex
            case _ => stepIndex + 1
          }
          // Past the end there is no next step, so the finished step's duration is written
          // instead.
          val nextStepDuration = if (nextStepIndex < program.instructions.steps.size)
            program.instructions.steps(nextStepIndex).duration
          else step.duration
          newStepRT = ZERO
          // Clamped so the model never shows an out-of-range index, e.g. 3 steps and next index 3
          // give 2.
          val stepIndexIM = math.min(nextStepIndex, program.instructions.steps.size - 1)
          //write time in information model
          informationModelRoot !<- WriteMultiple(Seq(
              AddressedV2(ActiveProgramStepIndexPath, sessionData, Write(VariableValue[Int](stepIndexIM))),
              AddressedV2(ActiveProgramStepDurationPath, sessionData, Write(VariableValue[Duration](nextStepDuration))),
              AddressedV2(ActiveProgramStepRuntimePath, sessionData, Write(VariableValue[Duration](newStepRT))),
              AddressedV2(ActiveProgramRuntimePath, sessionData, Write(VariableValue[Duration](newProgRT))),
              AddressedV2(ActiveProgramRuntimeEAIPath, sessionData, Write(VariableValue[Duration](newProgRT))),
              AddressedV2(ActiveProgramStepIndexEAIPath, sessionData, Write(VariableValue[Int](stepIndexIM))),
              AddressedV2(ActiveProgramStepStartTimeEAIPath, sessionData, Write(VariableValue[DateTime](DateTime.now))),
              AddressedV2(ActiveProgramStepRuntimeEAIPath, sessionData, Write(VariableValue[Duration](newStepRT))),
              AddressedV2(ActiveProgramStepDurationEAIPath, sessionData, Write(VariableValue[Duration](nextStepDuration)))  
                ))
          
          // isStepStarting is true even when StayInLastStep repeats the same index, so the started
          // event fires and parameters are applied again. updateModel keeps its default true, so
          // executeStep writes the step values as well.
          stay using executeStep(id, program, nextStepIndex, newProgRT, newStepRT, programStartEvent = None, isStepStarting = true)
        } else {

          //write time in information model
          informationModelRoot !<- WriteMultiple(Seq(
              AddressedV2(ActiveProgramStepRuntimePath, sessionData, Write(VariableValue[Duration](newStepRT))),
              AddressedV2(ActiveProgramRuntimePath, sessionData, Write(VariableValue[Duration](newProgRT))),
              AddressedV2(ActiveProgramRuntimeEAIPath, sessionData, Write(VariableValue[Duration](newProgRT))),
              AddressedV2(ActiveProgramStepRuntimeEAIPath, sessionData, Write(VariableValue[Duration](newStepRT)))
             ))
          
          // Within a step, only the four runtime variables are written and the state data keeps
          // the same index.
          stay using PSActiveProgram(id, program, stepIndex, newStepRT, newProgRT)
        }

    }

    /**
     * Starts at step 0 with a fresh execution id and updateModel false. The start event function
     * receives the active program, with sessionData bound here.
     */
    protected[this] def execute(program: Program,sessionData:SessionData): Data = {
        require(program.instructions.steps.nonEmpty, "To be executed a program MUST have non-empty instructions.")
        executeStep(Api.nextExecutionId,program, 0, updateModel = false, programStartEvent = Some(programStartedEvent(_, sessionData)), isStepStarting = true)
    }
   
    /**
     * Rebuilds the position from the stored step index and step runtime, read one after the other,
     * and writes them back. It then sends ResumedProgram to this actor with the result of
     * executeStep.
     */
    protected[this] def resume(program: Program, resumedExecutionId: Int = Api.lastExecutionId): Unit = {
      
      // Held in a local so the future callbacks below send to a fixed ActorRef.
      val execution = self

      // A negative id means there is no execution to continue, so a new id is taken.
      val actualResumedExecutionId = 
        if(resumedExecutionId >= 0){
          resumedExecutionId
        }else{
          Api.nextExecutionId
        }
      // an unexpected response fails the future with a MatchError, which stops the program
      (informationModelRoot ? AddressedV2(ActiveProgramStepIndexPath, SessionData.defaultSystem, Read)) flatMap {
        case ReadResponse(ActiveProgramStepIndexPath, ValueOnly(ValueType.IntValueType(stepIndex))) =>
          (informationModelRoot ? AddressedV2(ActiveProgramStepRuntimePath, SessionData.defaultSystem, Read)) map {
            case ReadResponse(ActiveProgramStepRuntimePath, ValueOnly(ValueType.DurationValueType(stepRuntime))) =>
              // Earlier step durations plus the stored step runtime: steps of 10s, 20s and 30s at
              // index 2 with 5s give 35s.
              val currentProgramRuntime = calculateProgramRuntimeForStep(program, stepIndex) + stepRuntime

              // An out-of-range stored index throws here, failing the future and so stopping the
              // program below.
              val currentStepDuration = program.instructions.steps(stepIndex).duration

              val sessionData = SessionData.defaultSystem
              import sessionData.subjectId
              // Calls super.startWrites, not this class's override, so the stored index and
              // runtime are written instead of step 0 and a new start time.
              informationModelRoot !<- WriteMultiple(super.startWrites(program, sessionData, currentProgramRuntime) ++
                imUpdateMessages(
                  index = stepIndex,
                  duration = currentStepDuration,
                  runtime = stepRuntime,
                  numSteps = program.instructions.steps.size,
                  repeatMode = program.instructions.repeatMode,
                  sessionData = sessionData) ++ Seq(
                  AddressedV2(ActiveProgramTotalStepsEAIPath, sessionData, Write(VariableValue[Int](program.instructions.steps.size))),
                  AddressedV2(ActiveProgramStepIndexEAIPath, sessionData, Write(VariableValue[Int](stepIndex))),
                  AddressedV2(ActiveProgramStepRuntimeEAIPath, sessionData, Write(VariableValue[Duration](stepRuntime))),
                  AddressedV2(ActiveProgramStepDurationEAIPath, sessionData, Write(VariableValue[Duration](currentStepDuration)))
                  ))
              
              // isStepStarting false fires the resumed event with the stored runtime, and
              // updateModel false skips writes already made above.
              execution ! ResumedProgram(executeStep(actualResumedExecutionId,program, stepIndex, currentProgramRuntime, stepRuntime, false, 
                  programStartEvent = Some(programResumedEvent(_)), isStepStarting = false))
          }
      } onComplete {
        case Success(_) =>
        // Any failed read, match or computation is logged and the program is stopped.
        case Failure(ex) =>
          logger.error(s"Unable to resume current step for program: ${ program }. Reason: ${ ex.getMessage }", ex)
          execution ! StopProgram(SessionData.defaultSystem)
      }
    }

    /**
     * Restarts from the state data alone, without model writes or an event. Only PSActiveProgram
     * data is handled.
     */
    protected[this] def recover(program: ActiveProgram): Unit =
      program match {
        case ap: PSActiveProgram =>
          executeStep(ap.executionId, ap.program, ap.currentStepIndex, ap.programRuntime, ap.stepRuntime, false, programStartEvent = None, isStepStarting = false) //recovery does not fire an event
      }

    private[this] def calculateProgramRuntimeForStep(program: Program, stepIndex: Int): Duration =
      // Sums the durations of steps 0 to stepIndex - 1; index 0 gives ZERO.
      program.instructions.steps.take(stepIndex).map { _.duration }.sum(DurationIsNumeric)

    /**
     * Each setting's apply starts the parameter write. A FunctionDisabledException on a switchable
     * parameter raises an alarm, and other failures are logged. The futures are returned
     * unchanged, so callers still see failures.
     */
    private[this] def params(step: Step, executionId: Int, program: Program, stepIndex: Int): Seq[Future[_]] = step.settings.map { paramValue =>
      val setValueFuture = paramValue.apply
      
      setValueFuture.onComplete {

        case Failure(ex) =>
          ex match {
            case fde: FunctionDisabledException =>
              paramValue.parameter match {
                case param: SwitchableFunctionParameter[_] => 
                  onRequiredFunctionDisabled(executionId,program, stepIndex, step, param)
                case _ => logger error(
                  s"invalid parameter type for : ${
                    paramValue
                  }, ${ paramValue.parameter.name } ${ "::> " + paramValue.parameter }")
              }
            case other => logger error (
              s"unable to set program step parameter: ${
                paramValue
              }, ${ paramValue.parameter.name }")
          }
        case Success(s) => logger debug (
          s"Success for ${ paramValue }, ${ paramValue.parameter.name }")
      }
      setValueFuture
    }

    /**
     * Returns the new state data at once; events and parameter writes continue asynchronously. An
     * index past the end sends FinishProgram and returns data reset to index 0, keeping the
     * program runtime.
     */
    private[this] def executeStep(executionId: Int,program: Program, stepIndex: Int, programRuntime: Duration = ZERO, stepRuntime: Duration = ZERO, updateModel: Boolean = true, programStartEvent:Option[Api.ActiveProgram => Future[EventAdded]], isStepStarting: Boolean): Data = {
        import program._
        if (stepIndex < instructions.steps.size) {
          val activeProgram = PSActorApi.PSActiveProgram(executionId,program,
                  currentStepIndex = stepIndex,
              stepRuntime = stepRuntime,
              programRuntime = programRuntime)
            val step = instructions.steps(stepIndex)
            // Writes the step's index, duration and runtimes, plus the EAI step runtime and
            // duration.
            if (updateModel) {
              val sessionData  = SessionData.defaultSystem
              import sessionData.subjectId
              informationModelRoot !<- WriteMultiple(
                  imUpdateMessages(
                  stepIndex,
                  step.duration,
                  stepRuntime,
                  programRuntime,
                  SessionData.defaultSystem) ++ Seq(
                  AddressedV2(ActiveProgramStepRuntimeEAIPath, sessionData, Write(VariableValue[Duration](stepRuntime))),
                  AddressedV2(ActiveProgramStepDurationEAIPath, sessionData, Write(VariableValue[Duration](step.duration)))
                  ))
            }
            
            // Without a start event, parameters are applied now. With one, they are applied after
            // its future completes, whether it succeeded or failed. params is passed by name, so
            // the settings are not applied until then.
            programStartEvent.fold(  applyStepParameters(params(step, executionId, program, stepIndex),activeProgram,stepRuntime,isStepStarting)(context.dispatcher)
            ){eventFutureFunc =>
              eventFutureFunc(activeProgram) onComplete {
                case Success(_) =>  applyStepParameters(params(step, executionId, program, stepIndex),activeProgram,stepRuntime,isStepStarting)
                case Failure(exc) =>
                  // Picks the word for the log message: "started" for a starting step, otherwise
                  // "resumed".
                  val event = if(isStepStarting) "started" else "resumed"
                  logger.error(s"Program $event event could not be added to the event log. ", exc)
                  applyStepParameters(params(step, executionId, program, stepIndex),activeProgram,stepRuntime,isStepStarting)
              }
            }
            activeProgram
        } else {
          self ! FinishProgram
          PSActiveProgram(executionId,program, 0, ZERO, programRuntime)
        }
    }
    
    /**
     * Submits the step event first and evaluates the by-name params only in its callback, so
     * parameter writes begin after the event is acknowledged or has failed.
     */
    private[this] def applyStepParameters(params: => Seq[Future[Any]], active: PSActorApi.PSActiveProgram, currentStepRuntime: Duration, isStepStarting: Boolean)(implicit executionContext:ExecutionContext): Unit = {
      
      CompilerHelper.use(executionContext)
      
      // Future.sequence completes when all writes finish, or fails on the first failure; either
      // outcome is only logged at debug.
      def doParameters(params: => Seq[Future[Any]]): Unit = Future.sequence(params) onComplete {
        case whatever => logger debug (s"Completed all params with ${ whatever }")
      }
      programStepExecutedEvent(active,currentStepRuntime,isStepStarting) onComplete {
        case Success(x) if x != null => doParameters(params)
        // A failed event does not block the step: the parameters are still applied and the error
        // is logged.
        case Failure(exc)=>  doParameters(params); logger.error("Step execution state started event could not be added to the event log.", exc )
      }
    }
    
    /**
     * Raises an alarm naming the 1-based step and the localized path of the disabled parameter; it
     * is submitted without waiting for acknowledgement.
     */
    private[this] def onRequiredFunctionDisabled(executionId: Int,program: Program, stepIndex: Int, step: Step, param: FunctionParameter[_] with PathParameter): Unit = {
      Events.programStepExecutionFunctionDisabledAlarm(
          ActiveProgramEAIPath,
          Some(SystemSubjectId.default),
          Some((RunsPath / BaseElements.numberedElement(executionId)).canonicalized))(
          executionId,
          program.metadata.name,
          stepIndex + 1,
          localization.localizedPath(param.path)).submit()(eventSink)
    }

    /**
     * Cancels any running timer so only one is active. lastTick is reset so the first delta is
     * measured from now, and Tick is scheduled after 1000 ms and then every 1000 ms.
     */
    protected[this] def startTimer(): Unit = {
      stopTimer()
      lastTick = System.nanoTime
      timerOpt = Some(context.system.scheduler.schedule(tickDuration.milliseconds, tickDuration.milliseconds, self, Tick)(context.dispatcher, self))
    }
    /**
     * Does nothing when no timer is set, so callers may call it repeatedly.
     */
    protected[this] def stopTimer(): Unit = {
      timerOpt foreach { _.cancel() }
      timerOpt = None
    }
    protected[this] def isTimerActive: Boolean = timerOpt.isDefined

  }

}
