/*
 * Akka FSM actor that watches the command and state variables of one function in the information
 * model and turns their changes into events. On start it subscribes to the Cmd and State
 * sub-paths, and the companion's extractors classify each incoming Changed message. In Idle, state
 * transitions may yield state events, and a command other than nothingCommand arms a timeout and
 * moves the actor to CmdProcessing. In CmdProcessing, the next state change is compared with the
 * command's expected state to decide which subject the state event is attributed to and whether an
 * intention event is raised. A newer command or the timeout also raises an intention event; every
 * event is built only where the caller's partial functions are defined.
 */
package com.renvaro.controller.common.informationmodel.logic

import akka.actor.{ActorRef, FSM, Props}
import com.renvaro.controller.common.informationmodel.auth.SubjectId

import scala.concurrent.duration.{DurationInt, FiniteDuration}
import com.renvaro.controller.utils.types.ProperSerializable
import com.renvaro.controller.common.informationmodel.variables.{SymbolList, ValueOnly, VariableValue}
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Changed, PathNotFound, SessionData, Subscribe, SubscriptionProperties}
import com.renvaro.controller.common.informationmodel.events.{Event, EventSink}
import com.renvaro.controller.common.informationmodel.logic.CmdStateEventGeneratingPathMonitor.{ChangedForPath, CreateEventBySubject, Data, InitialChange, Message, NewValueAndSubjectId, NoRealChange, OldAndNewValueAndSubjectId, State}
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.utils.Unapply
import com.renvaro.controller.utils.logging.LoggerFactory

object CmdStateEventGeneratingPathMonitor {
  /**
   * The partial functions carry all the policy: which state a command should lead to, which events
   * to create, and how long to wait. Undefined inputs fall back to the defaults in the class.
   */
  def props[C <: SymbolList, S <: SymbolList, CS <: C#Symbol, SS <: S#Symbol]
  (functionName: String, functionPath: CanonicalPath, informationModelRoot: ActorRef,
   unapplyCommand: Unapply[Any, CS],
   unapplyState: Unapply[Any, SS],
   nothingCommand: CS,
   expectedStateForCommandPF: PartialFunction[CS, SS],
   createEventForStatePF: PartialFunction[(SS, SS), CreateEventBySubject],
   createEventForCommandPF: PartialFunction[CS, CreateEventBySubject],
   timeoutForCmdPF: PartialFunction[CS, FiniteDuration])
  (implicit eventSink: EventSink, loggerFactory: LoggerFactory) =
    Props(new CmdStateEventGeneratingPathMonitor[C, S, CS, SS](functionName, functionPath, informationModelRoot, unapplyCommand, unapplyState, nothingCommand,
      expectedStateForCommandPF, createEventForStatePF, createEventForCommandPF,
      timeoutForCmdPF))

  /**
   * The subject passed in is the one credited with the change. Depending on the case, that is the
   * command sender or the subject of the state change.
   */
  type CreateEventBySubject = SubjectId => Event

  /**
   * Passes a Changed through only when its path equals the bound path; a null message yields None.
   */
  private abstract class ChangedForPath(path: Path) {
    def unapply[T](changed: Changed[T]) = if ((changed ne null) && path == changed.path) Some(changed) else None
  }
  /**
   * Matches changes typical of subscription start-up: no old state, any change to a
   * BadWaitingForInitialData value, or BadWaitingForInitialData followed by Good. A new state that
   * is not a VariableValue never matches.
   */
  private object InitialChange {
    def unapply[T](changed: Changed[T]) = {
      if ((changed ne null) && changed.newState.isInstanceOf[VariableValue[_]]) {
        changed.oldState match {
          case None => Some(changed)
          case Some(old) =>
            val newState = changed.newState.asInstanceOf[VariableValue[_]]
            if (newState.quality == Quality.BadWaitingForInitialData) {
              Some(changed) // change from any old value to a BadWaiting value
            } else if (old.isInstanceOf[VariableValue[_]] && old.asInstanceOf[VariableValue[_]].quality == Quality.BadWaitingForInitialData 
                       && newState.quality == Quality.Good) {
              Some(changed) // changed from a BadWaiting value to a good value
            } else {
              None // no typical initial change
            }
        }
      } else {
        None // no typical initial change
      }
    }
  }
  /**
   * A change with no old state, or with either side not matching ValueOnly, never counts as
   * unchanged.
   */
  private object NoRealChange {
    /**
     * Check if the new state of any Changed object is the same as the old one, regardless of quality and subjectId.
     */
    def unapply(anything: Any) = anything match {
      case changed: Changed[_] =>
        (changed.oldState, changed.newState) match {
          case (Some(ValueOnly(oldValue)), ValueOnly(newValue)) =>
            oldValue == newValue
          case _ => 
            false
        }
      case _ => false
    }
  }
  private object NewValueAndSubjectId {
    /**
     * Extract the new value and subjectId from any Changed object.
     */
    def unapply(changed: Any): Option[(Any, SubjectId)] = changed match {
      case changed: Changed[_] => changed.newState match {
        case vv: VariableValue[_] => vv match {
          case ValueOnly(v) => Some((v, vv.subjectId))
          case _ => None
        }
        case _ => None
      }
      case _ => None
    }
  }
  /**
   * Needs an old state, so the first value received for a variable never matches here.
   */
  private object OldAndNewValueAndSubjectId {
    /**
     * Extract the old value, new value and subjectId from a Changed object.
     */
    def unapply(changed: Any): Option[(Any, Any, SubjectId)] = changed match {
      case changed: Changed[_] => 
        (changed.oldState, changed.newState) match {
          case (Some(oldVV: VariableValue[_]), newVV: VariableValue[_]) => (oldVV, newVV) match {
            case (ValueOnly(oldValue), ValueOnly(newValue)) => Some((oldValue, newValue, newVV.subjectId))
            case _ => None
          }
          case _ => None
        }
      case _ => None
    }
  }

  sealed trait State extends ProperSerializable
  object State extends Serializable {
    case object Idle extends State
    case object CmdProcessing extends State
  }
  sealed trait Data extends ProperSerializable
  object Data extends Serializable {
    case object None extends Data
    /**
     * The receive time comes from System.nanoTime and is used only to log the latency until the
     * next state change.
     */
    case class Processing[C <: SymbolList, CS <: C#Symbol](cmd: CS, subjectId: SubjectId, systemNanoTimeAtReceive: Long) extends Data
  }
  sealed trait Message extends ProperSerializable
  object Message extends Serializable {
    case object Timeout extends Message
  }
  /**
   * A single timer name is used, so setting the timer again replaces any pending Timeout.
   */
  private val timerName = "CmdsProcessingTimer"
  /**
   * Used when timeoutForCmdPF is not defined for a command.
   */
  val defaultCmdTimeout = 8.seconds
}

class CmdStateEventGeneratingPathMonitor[C <: SymbolList, S <: SymbolList, CS <: C#Symbol, SS <: S#Symbol](
                                                              functionName: String,
                                                              functionPath: CanonicalPath,
                                                              informationModelRoot: ActorRef,
                                                              unapplyCommand: Unapply[Any, CS],
                                                              unapplyState: Unapply[Any, SS],
                                                              nothingCommand: CS,
                                                              expectedStateForCommandPF: PartialFunction[CS, SS],
                                                              createEventForStatePF: PartialFunction[(SS, SS), CreateEventBySubject],
                                                              createEventForCommandPF: PartialFunction[CS, CreateEventBySubject],
                                                              timeoutForCmdPF: PartialFunction[CS, FiniteDuration])
                                                (implicit eventSink: EventSink, loggerFactory: LoggerFactory) extends FSM[State, Data] {
  import CmdStateEventGeneratingPathMonitor.Message, CmdStateEventGeneratingPathMonitor.timerName, CmdStateEventGeneratingPathMonitor.defaultCmdTimeout

  private[this] val logger = loggerFactory("CmdStateChanges")
  
  /**
   * Only the initial-change cases check the path. Elsewhere, a change counts as a command or a
   * state by whether its value unapplies as a command or a state symbol.
   */
  private[this] object CmdChanged extends ChangedForPath(functionPath / FunctionSubElements.CmdElement)
  private[this] object StateChanged extends ChangedForPath(functionPath / FunctionSubElements.StateElement)

  // Case order matters: unchanged values and initial changes are dropped before the value
  // extractors, which would otherwise also accept initial changes.
  when(State.Idle) {
    case Event(NoRealChange(), Data.None) => stay()
    case Event(CmdChanged(InitialChange(changed)), Data.None) => stay()
    case Event(StateChanged(InitialChange(changed)), Data.None) => stay()
    // A state transition with no command pending can still yield a state event, credited to the
    // subject of that change.
    case Event(OldAndNewValueAndSubjectId(unapplyState(oldState), unapplyState(newState), subjectId), Data.None) =>
      submitStateEventOpt(oldState, newState, subjectId)
      stay()
    // Resetting to the nothing command needs no processing.
    case Event(NewValueAndSubjectId(unapplyCommand(cmd), _), Data.None) if cmd == nothingCommand =>
      stay()
    case Event(NewValueAndSubjectId(unapplyCommand(cmd), subjectId), Data.None) =>
      goToCmdProcessing(cmd, subjectId)
    // A failed subscription is only logged; the actor stays Idle and keeps handling the other
    // path.
    case Event(found: PathNotFound, Data.None) =>
      logger.debug("CmdStateEventGeneratingPathMonitor for " + functionName + " at " + functionPath +
        " could not subscribe path " + found.path)
      stay()
  }
  when(State.CmdProcessing) {
    // Leaves the data and the running timer untouched.
    case Event(NoRealChange(), Data.Processing(cmd, subjectId, nanoTime)) =>
      stay()
    case Event(NewValueAndSubjectId(unapplyCommand(cmd), _), Data.Processing(_, _, _)) if cmd == nothingCommand =>
      // command reset to the nothing command while processing: keep waiting for the expected state
      stay()
    // goToCmdProcessing re-arms the timer under the same name, so the new command gets a fresh
    // timeout.
    case Event(NewValueAndSubjectId(unapplyCommand(cmd), subjectId), Data.Processing(oldCmd, oldSubjectId, _)) =>
      // new command set while already processing a command: create an intention event for the old command
      // and start processing the new one
      submitIntentionEventOpt(oldCmd.asInstanceOf[CS], oldSubjectId)
      goToCmdProcessing(cmd, subjectId)
    // Example: pending command Start whose expected state is Running. If Running arrives, the
    // state event is credited to the command's subject. If Stopped arrives, an intention event for
    // Start is raised and the state event is credited to the state change's subject. With no
    // expected state, only the state event is created. Each case returns to Idle.
    case Event(OldAndNewValueAndSubjectId(unapplyState(oldState), unapplyState(newState), subjectId), Data.Processing(processingCmd, processingSubjectId, systemTimeAtReceive)) =>
      // Integer division turns the nanosecond difference into whole milliseconds.
      val millis = (System.nanoTime() - systemTimeAtReceive) / 1000000
      logger.debug("Time span between receiving a " + processingCmd.name + " and an " + newState.name + " was " + millis + " ms" +
        " for " + functionName + " function at path " + functionPath)
      expectedStateForCommandPF.lift(processingCmd.asInstanceOf[CS]) match {
        case None =>
          submitStateEventOpt(oldState, newState, subjectId)
        case Some(expectedState) =>
          if (newState == expectedState) {
            submitStateEventOpt(oldState, newState, processingSubjectId)
          } else {
            // the command was not processed successfully to the end
            submitIntentionEventOpt(processingCmd.asInstanceOf[CS], processingSubjectId) // create intention event for old command
            submitStateEventOpt(oldState, newState, subjectId) // create state event for the new state
          }
      }
      goToIdle()
    // No state change arrived within the command's timeout, so only the intention is recorded.
    case Event(Message.Timeout, Data.Processing(cmd, subjectId, nanoTime)) =>
      submitIntentionEventOpt(cmd.asInstanceOf[CS], subjectId)
      goToIdle()
  }

  /**
   * Each subscription goes out with this actor as implicit sender, so responses can reach this
   * FSM, using the default system session.
   */
  override def preStart(): Unit = {
    def subscribe(path: Path): Unit = {
      informationModelRoot ! AddressedV2(path, SessionData.defaultSystem, Subscribe(SubscriptionProperties.defaultForAnyVariableValue()))
    }
    subscribe(functionPath / FunctionSubElements.CmdElement)
    subscribe(functionPath / FunctionSubElements.StateElement)
  }
  
  /**
   * runWith applies the supplied action only when createEventForStatePF is defined for the (old,
   * new) pair; otherwise nothing is submitted.
   */
  protected[this] def submitStateEventOpt(oldState: SS, newState: SS, subjectId: SubjectId): Unit = {
    createEventForStatePF.runWith(createEvBySubject =>
      createEvBySubject(subjectId).submit())((oldState, newState))
  }
  /**
   * Submits nothing when createEventForCommandPF is not defined for the command.
   */
  private[this] def submitIntentionEventOpt(cmd: CS, subjectId: SubjectId): Unit = {
    createEventForCommandPF.runWith(createEvBySubject =>
      createEvBySubject(subjectId).submit())(cmd)
  }
  /**
   * Cancelling the named timer keeps a Timeout from the finished command out of Idle.
   */
  private[this] def goToIdle(): State = {
    cancelTimer(timerName)
    goto(State.Idle).using(Data.None)
  }
  /**
   * A command with no expected state is still processed. Any following state change then gets a
   * state event credited to its own subject. The timer is single-shot (repeat = false).
   */
  private[this] def goToCmdProcessing(cmd: CS, subjectId: SubjectId): State = {
    if (!expectedStateForCommandPF.isDefinedAt(cmd)) logger.warn("No expected state for received command " + cmd)
    setTimer(timerName, Message.Timeout, timeoutForCmdPF.applyOrElse(cmd, (_: Any) => defaultCmdTimeout), false)
    goto(State.CmdProcessing).using(Data.Processing[C, CS](cmd, subjectId, System.nanoTime()))
  }
  
  // startWith sets the initial state and data, and initialize must follow it to apply them.
  startWith(State.Idle, Data.None)
  initialize()
}
