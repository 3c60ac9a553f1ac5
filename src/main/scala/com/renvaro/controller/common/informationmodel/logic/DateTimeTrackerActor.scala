package com.renvaro.controller
package common
package informationmodel
package logic

import messages._
import structure._
import variables._
import akka.actor.{ActorLogging, ActorRef, FSM, Cancellable, Props}
import binding.TypedPath
import scala.concurrent.duration._
import org.joda.time._
import events._
import events.backends.ForwarderEventSinkComponent
import auth._
import auth.authentication._

/**
 * This actor tracks the local time and submits an event when a significant change to the time occurs.
 */
class DateTimeTrackerActor(localTimePath: CanonicalPath,
                           val informationModelRoot: ActorRef,
                           significantDelta: Int,
                           sessionComponentOpt: Option[LocalSessionManagementComponent] = None)
  extends FSM[DateTimeTrackerActor.State, DateTimeTrackerActor.Data] with InformationModelComponent
  with ForwarderEventSinkComponent with ActorLogging {
  import DateTimeTrackerActor._

  /**
   * Creates the tracker from a type-safe binding and follows the subject changes of the given session component.
   */
  def this(localTimePath: TypedPath[DateTime],
           informationModelRoot: ActorRef,
           significantDelta: Int,
           sessionComponent: LocalSessionManagementComponent) =
    this(localTimePath.path.canonicalized, informationModelRoot, significantDelta, Some(sessionComponent))

  /**
   * Returns true iff the given time delta is considered significant enough to emit an event
   * @param lastTime The last observed point in time.
   * @param currentTime The currently observed point in time
   * @return true iff the difference between both is significant (see significantDelta configuration parameter)
   */
  private[this] def isSignificant(lastTime: DateTime, currentTime: DateTime): Boolean =
    // Strictly greater, and taken as an absolute value, so backward jumps count too. With
    // significantDelta 15, a 16 s jump qualifies but a 15 s jump does not. Joda truncates to whole
    // seconds, so 15.9 s counts as 15.
    math.abs(Seconds.secondsBetween(lastTime, currentTime).getSeconds) > significantDelta

  implicit val eventSink: EventSink = ForwarderEventSink()

  // The default subject is used until the session forwarder reports a different one.
  startWith(stateName = Idle, Empty(EventDefinition.defaultSubject))

  // The broadcast and the variable change can arrive in either order. Whichever arrives first
  // starts a timer, and the event is only emitted once the other one also arrives.
  when(Idle) {
    case Event(DateTimeChanged, data) =>
      goto(WaitingForChange) using Timeout(scheduleTimeout(), data.eventSubjectId)
    case Event(Changed(_, Some(ValueOnly(lastTime: DateTime)), ValueOnly(currentTime: DateTime)), data)
      if isSignificant(lastTime, currentTime) =>
      // Both stamps are kept here because the broadcast carries no times of its own.
      goto(WaitingForBroadcast) using Stamps(lastTime, currentTime, scheduleTimeout(), data.eventSubjectId)
  }

  when(WaitingForChange) {
    case Event(Changed(_, Some(ValueOnly(lastTime: DateTime)), ValueOnly(currentTime: DateTime)), data: DateTimeTrackerActor.Timeout)
      if isSignificant(lastTime, currentTime) =>
      // The event is emitted only when both signals arrive within significantDelta seconds.
      // Otherwise the Timeout handler drops back to Idle without emitting.
      emitTimeChangedEventAndGoToIdle(lastTime, currentTime, data.timeout, data.eventSubjectId)
  }

  when(WaitingForBroadcast) {
    case Event(DateTimeChanged, data: Stamps) =>
      emitTimeChangedEventAndGoToIdle(data.oldStamp, data.newStamp, data.timeout, data.eventSubjectId)
  }

  // A variable change below the threshold is ignored in every state. A significant one arriving
  // while a signal is already pending keeps the first pair of stamps.
  whenUnhandled {
    case Event(Changed(_, Some(ValueOnly(lastTime: DateTime)), ValueOnly(currentTime: DateTime)), _)
      if isSignificant(lastTime, currentTime) =>
      log.warning("Received another significant date/time change while already waiting for a broadcast.")
      stay()
    case Event(_: Changed[_], _) =>
      stay()
    case Event(DateTimeChanged, _: Stamps) =>
      log.warning("Omitting a date/time change message due to insufficient data.")
      stay()
    case Event(Timeout, data) =>
      log.debug("Expected a date/time change or a broadcast but did not receive any in time.")
      // The subject is carried over so that the session subject survives the reset.
      goto(Idle) using Empty(data.eventSubjectId)
    case Event(SessionChangeForwarderActor.SessionSubjectChanged(newSubject), data) =>
      // This updates only the subject. The state and any pending timer are left unchanged.
      stay() using data.withSubjectId(Some(newSubject))
  }

  initialize()

  override def preStart() = {
    super.preStart()
    // Subscribe to the local time variable so that we get notified when it changes.
    informationModelRoot ! AddressedV2(localTimePath, SessionData.defaultSystem, Subscribe())
    sessionComponentOpt.foreach { smc =>
      context.actorOf(SessionChangeForwarderActor.props(sessionComponent = smc, receiver = self))
    }
  }

  private[this] def scheduleTimeout(): Cancellable =
    // The wait window for the second signal equals the significance threshold, e.g. 15 s with the
    // default.
    context.system.scheduler.scheduleOnce(significantDelta.seconds)(self ! Timeout)(context.dispatcher)

  private[this] def emitTimeChangedEventAndGoToIdle(lastTime: DateTime,
                                                    currentTime: DateTime,
                                                    cancellable: Cancellable,
                                                    eventSubjectId: Option[SubjectId]) = {
    // The timer is cancelled before returning to Idle so that it does not later reset a new cycle.
    cancellable.cancel()
    Events.systemClockChangedEvent(lastTime, currentTime, subject = eventSubjectId).submit()
    goto(Idle) using Empty(eventSubjectId)
  }
}

object DateTimeTrackerActor {
  /**
   * The default threshold and wait window, in seconds.
   */
  private[this] val SignificantDeltaDefault = 15

  /**
   * Creates a new props object for setting up a new DateTimeTrackerActor.
   * @param localTimePath The canonical path to the local time variable.
   * @param informationModelRoot The actor ref pointing to the root of the information model that contains the local
   *                             time variable.
   * @param significantDelta The time in seconds that needs to pass before a local time change is considered significant.
   * @return props for further customization and deployment.
   */
  def apply(localTimePath: CanonicalPath,
            informationModelRoot: ActorRef,
            significantDelta: Int = SignificantDeltaDefault) =
    Props(
      new DateTimeTrackerActor(localTimePath = localTimePath, informationModelRoot = informationModelRoot,
        significantDelta = significantDelta, sessionComponentOpt = None))

  /**
   * Creates a new props object for setting up a new DateTimeTrackerActor.
   * @param localTimePath The type-safe binding pointing to the local time variable.
   * @param informationModelRoot The actor ref pointing to the root of the information model that contains the local
   *                             time variable.
   * @param significantDelta The time in seconds that needs to pass before a local time change is considered significant.
   * @return props for further customization and deployment.
   */
  def props(localTimePath: TypedPath[DateTime],
            informationModelRoot: ActorRef,
            sessionComponent: LocalSessionManagementComponent,
            significantDelta: Int = SignificantDeltaDefault) =
    Props(
      new DateTimeTrackerActor(localTimePath = localTimePath, informationModelRoot = informationModelRoot,
        significantDelta = significantDelta, sessionComponent = sessionComponent))

  sealed trait State
  sealed trait Data { def eventSubjectId: Option[SubjectId]; def withSubjectId(newSubject: Option[SubjectId]): Data }
  case object DateTimeChanged
  // sent to self when a scheduled timeout expires
  case object Timeout
  // states
  case object Idle extends State
  case object WaitingForChange extends State
  case object WaitingForBroadcast extends State

  // internal state data
  case class Stamps(oldStamp: DateTime, newStamp: DateTime, timeout: Cancellable, eventSubjectId: Option[SubjectId]) extends Data {
    def withSubjectId(newSubject: Option[SubjectId]): Stamps = this copy (eventSubjectId = newSubject)
  }
  case class Timeout(timeout: Cancellable, eventSubjectId: Option[SubjectId]) extends Data {
    def withSubjectId(newSubject: Option[SubjectId]): Timeout = this copy (eventSubjectId = newSubject)
  }
  case class Empty(eventSubjectId: Option[SubjectId]) extends Data {
    def withSubjectId(newSubject: Option[SubjectId]): Empty = this copy (eventSubjectId = newSubject)
  }
}
