package com.renvaro.controller.common.informationmodel.logic

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.constants.LidFunctionSubElements
import com.renvaro.controller.common.informationmodel.events.RemoteAwareLocalizer.simpleValueTypeLocalizer
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.logic.CmdStateEventGeneratingPathMonitor.{State, CreateEventBySubject}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.symbollists.{EventVisibility, Lid}
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.Unapply
import com.renvaro.controller.utils.formatter.Formatter
import com.renvaro.controller.utils.logging.LoggerFactory
import org.joda.time.Duration
import scala.concurrent.duration.FiniteDuration

object LidCmdStateEventGeneratingPathMonitor {
  /**
   * Always supplies the duration localizer from metadata, so callers only provide the event sink
   * and logger factory.
   */
  def props[C <: SymbolList, S <: SymbolList, CS <: C#Symbol, SS <: S#Symbol](
    functionName: String,
    functionPath: CanonicalPath,
    informationModelRoot: ActorRef,
    unapplyCommand: Unapply[Any, CS],
    unapplyState: Unapply[Any, SS],
    nothingCommand: CS,
    expectedStateForCommandPF: PartialFunction[CS, SS],
    createEventForStatePF: PartialFunction[(SS, SS), CreateEventBySubject],
    closeEventDef: GenericEventDefinition,
    createEventForCommandPF: PartialFunction[CS, CreateEventBySubject],
    timeoutForCmdPF: PartialFunction[CS, FiniteDuration])
    (implicit eventSink: EventSink, loggerFactory: LoggerFactory) = Props(
    new LidCmdStateEventGeneratingPathMonitor[C, S, CS, SS](functionName, functionPath, informationModelRoot, unapplyCommand, unapplyState,
    nothingCommand, expectedStateForCommandPF, createEventForStatePF, closeEventDef, createEventForCommandPF, timeoutForCmdPF)(
    eventSink, loggerFactory, LocalizerFromMetadata.DurationLocalizerFromMetadata))
}

/**
 * Some special logic for the lid function is needed (compared to [[CmdStateEventGeneratingPathMonitor]]) as we send
 * the "closed" event including the opened duration.
 *
 * @param functionName The name of the function as used by the event-logic (also used for events)
 * @param functionPath The base-path of the device to which the command and state variable belong to.
 * @param informationModelRoot The [[akka.actor.ActorRef]] of the information model root
 * @param unapplyCommand command type information for matching
 * @param expectedStateForCommandPF Defines for each command which state is expected.
 * @param createEventForStatePF Defines for each state transition for which we want to create an
 *                              event how this event should look like.
 * @param nothingCommand The command which is treated as if there is currently no command.
 */
class LidCmdStateEventGeneratingPathMonitor[C <: SymbolList, S <: SymbolList, CS <: C#Symbol, SS <: S#Symbol] (
    functionName: String,
    functionPath: CanonicalPath,
    informationModelRoot: ActorRef,
    unapplyCommand: Unapply[Any, CS],
    unapplyState: Unapply[Any, SS],
    nothingCommand: CS,
    expectedStateForCommandPF: PartialFunction[CS, SS],
    createEventForStatePF: PartialFunction[(SS, SS), CreateEventBySubject],
    closeEventDef: GenericEventDefinition,
    createEventForCommandPF: PartialFunction[CS, CreateEventBySubject],
    timeoutForCmdPF: PartialFunction[CS, FiniteDuration])
  (implicit eventSink: EventSink, loggerFactory: LoggerFactory, localizableMetadata: LocalizerFromMetadata[Duration])
  extends CmdStateEventGeneratingPathMonitor[C, S, CS, SS](functionName, functionPath, informationModelRoot,
    unapplyCommand, unapplyState, nothingCommand, expectedStateForCommandPF, createEventForStatePF,
    createEventForCommandPF, timeoutForCmdPF) {

  import LidFunctionSubElements._

  private[this] val DoorOpenedDurationPath = (functionPath / OpenedDuration).canonicalized
  /**
   * Stays zero until a non-zero duration arrives, so a close before any report sends zero.
   */
  private[this] var latestDoorOpenedDuration: Duration = Duration.ZERO

  private[this] val targetMetadata = VariableMetadata[Duration]()(
    com.renvaro.controller.common.informationmodel.variables.ValueType.DurationValueType)
  private[this] val valueLocalizer = localizableMetadata(targetMetadata)
  private[this] val localizableName = RemoteLocalizableValue(
    functionName)(simpleValueTypeLocalizer(ValueType.StringValueType, Formatter.StringFormatter))
  private[this] val localizableEU = RemoteLocalizableValue(euWithBlank(targetMetadata.eu.eu))(
    simpleValueTypeLocalizer(ValueType.StringValueType, Formatter.StringFormatter))

  override def preStart() {
    super.preStart()
    // Subscribe after the base setup so that opened-duration changes reach the Idle handler below.
    informationModelRoot ! AddressedV2(
      DoorOpenedDurationPath, SessionData.defaultSystem, Subscribe(SubscriptionProperties.defaultForAnyVariableValue()))
  }

  /**
   * Localized arguments are passed in the order name, duration, engineering unit.
   */
  private[this] def submitClosedEvent(subjectId: SubjectId, openedDuration: Duration) {
    closeEventDef
      .apply(
        functionPath.canonicalized,
        Some(subjectId),
        visibility = EventVisibility.General)(
          localizableName,
          RemoteLocalizableValue(openedDuration)(valueLocalizer),
          localizableEU)
      .submit
  }

  override protected[this] def submitStateEventOpt(oldState: SS, newState: SS, subjectId: SubjectId) {
    (oldState, newState) match {
      // Opened to Closed never goes through createEventForStatePF; it always sends the closed
      // event with the stored duration.
      case (Lid.State.Opened, Lid.State.Closed) =>
        submitClosedEvent(subjectId, latestDoorOpenedDuration)
        // Reset after sending so that a later close without a new duration report does not repeat
        // this one.
        latestDoorOpenedDuration = Duration.ZERO
      case _ =>
        super.submitStateEventOpt(oldState, newState, subjectId)
    }
  }

  when(State.Idle) {
    // Only matches in Idle, and only when an old value is present; a first update with no previous
    // value is not handled here. A zero new value keeps the old one, because the duration is reset
    // on closing before the state change is seen.
    case Event(Changed(DoorOpenedDurationPath, Some(ValueOnly(oldDuration: Duration)), ValueOnly(newDuration: Duration)), _) =>
      if (newDuration != Duration.ZERO)
        latestDoorOpenedDuration = newDuration
      else // the opened duration was reset on closing -> so keep the previous one
        latestDoorOpenedDuration = oldDuration
      stay()
  }
}
