/*
 * Forwards information-model events to a receiver in increasing id order, combining a live
 * subscription with paged event-log queries that fill any gaps. On start it reads a starting id
 * from eventIdPath, asks itself to resend from the next id, and subscribes. A live event is
 * forwarded only when its id is exactly one past the last forwarded id; a larger id counts as a
 * gap and triggers a ResendFrom. A ResendFrom runs a log query whose events come back to the actor
 * as EventFromLog messages. Only one log query runs at a time: the two behaviours carry the last
 * forwarded id as state and queue at most one further resend.
 */
package com.renvaro.controller.cloud

import java.util.concurrent.TimeoutException

import akka.actor.{Actor, ActorRef, Props}
import akka.pattern.{ask, pipe}
import akka.util.Timeout
import com.renvaro.controller.cloud.api.{Message, MessageType}
import com.renvaro.controller.common.informationmodel.events
import com.renvaro.controller.common.informationmodel.events.query.EventFields.{IdField, TimestampField}
import com.renvaro.controller.common.informationmodel.events.query._
import com.renvaro.controller.common.informationmodel.events.subscription.{Message => SubscriptionMessage, SubscriptionTopic}
import com.renvaro.controller.common.informationmodel.events.subscription.Update.Incremental
import com.renvaro.controller.common.informationmodel.events.{Event, EventId}
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Read, ReadResponse, SessionData}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.ValueType.LongValueType
import com.renvaro.controller.common.informationmodel.variables.ValueOnly
import com.renvaro.controller.utils.akka.AkkaLogging
import org.joda.time.DateTime

import scala.concurrent.duration._
import scala.concurrent.{Future, Promise}
import scala.util.{Failure, Success}

/**
 * informationModelRoot answers the reads, queries and subscription; eventIdPath must hold a long
 * id, and the timestamp of minDatePath's value is the lower time bound of every log query.
 */
final private[cloud] class EAIEventWatcherWithGapProtectionActor(informationModelRoot: ActorRef,
                                                                 receiver: ActorRef,
                                                                 eventIdPath: Path,
                                                                 minDatePath: Path)
  extends Actor
    with AkkaLogging {

  import EAIEventWatcherWithGapProtectionActor._
  import context.dispatcher

  /**
   * Used for every ask, as the retry delay after a failed log request, and plus one second as the
   * overall budget of one resend.
   */
  implicit val timeout: Timeout = 5 seconds

  /**
   * Matches nothing; preStart replaces it with initReceive before any message is processed.
   */
  override def receive: Receive = Map.empty

  override def preStart(): Unit = {
    logger.debug(s"Starting gapless event transfer to ${receiver.path.toStringWithoutAddress}.")
    informationModelRoot ! AddressedV2(eventIdPath, SessionData.defaultSystem, Read)
    context become initReceive
  }

  private def initReceive: Receive = {
    // Only a long value is accepted here; any other reply leaves the actor waiting in this state.
    // Example: a stored id of 41 resends from 42, and 41 becomes the last forwarded id.
    case ReadResponse(_, ValueOnly(LongValueType(id))) =>
      self ! ResendFrom(id + 1)
      informationModelRoot ! SubscriptionMessage.Subscribe(subscriptionTopic)
      context become noRunningEventLogRequest(id)
  }

  private def resendEventLog(lastId: Long): Future[EAIEventWatcherWithGapProtectionCommand] = {
    val promise = Promise[EAIEventWatcherWithGapProtectionCommand]() // Mutable State! :( Necessary to kill eventLogRequest
    // The deadline of 6 seconds covers the whole paged request, not one page; when it fires, no
    // further pages are requested and their events are not sent.
    val scheduledTimeout = actorSystem.scheduler.scheduleOnce(timeout.duration + (1 second))(promise.tryFailure(new TimeoutException("Eventlog didn't respond in time")))

    // Queries events with an id above lastId and a timestamp at or after date, in increasing id
    // order, skipping the first drop results so that each call fetches the next page.
    def eventLogRequest(date: DateTime, drop: Int): Future[EAIEventWatcherWithGapProtectionCommand] = {
      val idCriterion: EventQueryCriterion = EventFieldComparison(IdField, GreaterThan, EventId.from(lastId))
      val criterion = AndEventQuery(idCriterion, EventFieldComparison(TimestampField, GreaterThanOrEquals, date))
      val query = events.EventQuery(criterion, drop, eventOrdering = events.Event.Ordering.IncreasingId)
      (informationModelRoot ? query)
        .flatMap {
          case events.EventQueryResult(_, eventsResult, incomplete, _) =>
            if (!promise.isCompleted) {
              // Events go to self rather than straight to the receiver, so the gap and duplicate
              // checks in eventReceive also apply to them.
              eventsResult foreach { e => self ! EventFromLog(e) }
            }

            // Example: a first page of 50 incomplete results leads to a second query with drop 50,
            // and so on until a page is complete.
            if (incomplete && !promise.isCompleted) {
              eventLogRequest(date, drop + eventsResult.length)
            } else {
              Future.successful(EventLogRequestFinished)
            }
        }
    }

    // First get the minimum Date, afterwards read events with paging until no events are left
    val result = (informationModelRoot ? AddressedV2(minDatePath, SessionData.defaultSystem, Read))
      .flatMap { case ReadResponse(_, variableValue @ ValueOnly(_)) => eventLogRequest(variableValue.timestamp, 0) }

    result.onComplete {
      // Because of the short-circuit, cancel runs only if this call completed the promise; if the
      // deadline already failed it, the timer has fired and needs no cancel.
      case Success(value) => promise.trySuccess(value) && scheduledTimeout.cancel()
      case Failure(exc) => promise.tryFailure(exc) && scheduledTimeout.cancel()
    }
    promise.future
  }

  private def forwardEvent(event: Event): Unit = {
    logger.debug(s"Event is being forwarded, EVENT(${event.id}, '${event.message}')")
    receiver ! Message(event)(MessageType.Event)
  }

  // when no event log request is running it is possible to request one and move to hasRunningEventLogRequest
  private def noRunningEventLogRequest(lastForwardedId: Long): Receive = eventReceive(lastForwardedId, id => context become noRunningEventLogRequest(id)) orElse {
    // A resend from id 42 queries ids above 41 and resets the last forwarded id to 41, so log
    // events from 42 on are accepted.
    case ResendFrom(from, starterId) =>
      val request = resendEventLog(from - 1)
        .recover { case exc: Exception => EventLogRequestFailed(exc) }
        .pipeTo(self)
      context become hasRunningEventLogRequest(from - 1, from, starterId, request, None)
  }

  // when an event log request is running, we cannot start a new one, but we can queue one
  private def hasRunningEventLogRequest(lastForwardedId: Long,
                                        from: Long,
                                        starterId: Option[Long],
                                        runningRequest: Future[_],
                                        nextRequest: Option[ResendFrom]): Receive =
    // Live and log events keep being forwarded while the request runs. A new ResendFrom is ignored
    // only if it starts at or after the running one and its gap-detecting id is not above the
    // running starter id. Example: running from 11 with starter 13, ResendFrom(12, Some(13)) is
    // ignored but ResendFrom(11, Some(15)) is queued. A queued request replaces any earlier one.
    eventReceive(lastForwardedId, id => context become hasRunningEventLogRequest(id, from, starterId, runningRequest, nextRequest)) orElse {
      // a gap was detected again, but the missing events are provided by the currently running request, so ignore it
      case ResendFrom(id, newStarterId) if id >= from && newStarterId.isDefined && starterId.isDefined && !newStarterId.exists(newId => starterId.exists(oldId => newId > oldId)) =>

      // schedule a new event log request after the current one finished
      case r@ResendFrom(id, _) => context become hasRunningEventLogRequest(lastForwardedId, id, r.starterId, runningRequest, Some(r))

      // the result of the running request arrives via pipeTo(self); a finished request starts the queued one, if any
      case EventLogRequestFinished =>
        // The queued request, if any, is sent to self and is handled in noRunningEventLogRequest.
        nextRequest.foreach(self ! _)
        context become noRunningEventLogRequest(lastForwardedId)

      case EventLogRequestFailed(e) =>
        logger.error(s"Resending Eventlog failed", e)
        // A queued request is not sent; instead, a resend from the id after the last forwarded one
        // is retried after the ask timeout.
        actorSystem.scheduler.scheduleOnce(timeout.duration, self, ResendFrom(lastForwardedId + 1))
        context become noRunningEventLogRequest(lastForwardedId)
    }

  // here the things that can be done with or without running event log request are handled
  private def eventReceive(lastForwardedId: Long, become: Long => Unit): Receive = {
    case msg: SubscriptionMessage.Subscribed =>
      // The subscription topic asks for zero initial events, so only incremental updates should
      // carry events.
      if (msg.fullUpdate.events.nonEmpty) {
        // No events should be in here, because take = 0
        logger.warn("Received FullUpdate with events although this actor subscribed with take=0.")
      }

    case incremental: Incremental =>
      val event = incremental.event
      val eventId = IdField(event).sequenceNumber
      // detect gaps in eventIds
      if (eventId > (lastForwardedId + 1)) {
        logger.info(s"Detected Gap in Events from Subscription, $lastForwardedId => $eventId, Fallback to Eventlog")
        self ! ResendFrom(lastForwardedId + 1, Some(eventId))
      } else if (eventId <= lastForwardedId) {
        // Duplicates already forwarded, for example from an earlier log page, are dropped.
        logger.debug(s"eventId[$eventId] <= lastForwardedId[$lastForwardedId]")
      } else {
        forwardEvent(event)
        become(eventId)
      }

    case EventFromLog(event) =>
      // Because of the race condition between multiple requests
      // it's possible, that events from old requests arrive very late
      // Those shouldn't be processed, but they should also not throw the mechanism off track
      if (lastForwardedId < event.id.sequenceNumber) {
        forwardEvent(event)
        become(IdField(event).sequenceNumber)
      } else {
        logger.debug("Race Condition between multiple Eventlog requests in EAIEventWatcherActor detected, this will repair itself")
      }
  }

  override def postStop(): Unit = {
    super.postStop()
    logger.debug(s"Stop gapless event transfer to $receiver.")
    // Ends the subscription made in initReceive.
    informationModelRoot ! SubscriptionMessage.CancelSubscription
  }

}

private[cloud] object EAIEventWatcherWithGapProtectionActor {

  sealed trait EAIEventWatcherWithGapProtectionCommand

  /**
   * An event read from the log by a running resend, sent to self for the same checks as live
   * events.
   */
  case class EventFromLog(event: Event) extends EAIEventWatcherWithGapProtectionCommand

  case class EventLogRequestFailed(exception: Exception) extends EAIEventWatcherWithGapProtectionCommand

  /**
   * id is the first id to resend; starterId is the live event id whose gap caused the resend, and
   * it is None for the initial resend and for retries after a failure.
   */
  case class ResendFrom(id: Long, starterId: Option[Long] = None) extends EAIEventWatcherWithGapProtectionCommand

  case object EventLogRequestFinished extends EAIEventWatcherWithGapProtectionCommand

  val Name = "EAIEventWatcherWithGapProtectionActor"

  def props(informationModelRoot: ActorRef, receiver: ActorRef, eventIdPath: Path, minDatePath: Path): Props = Props(new EAIEventWatcherWithGapProtectionActor(informationModelRoot, receiver, eventIdPath, minDatePath))

  /**
   * The second argument is the take of 0 that the Subscribed handler relies on.
   */
  private val subscriptionTopic = SubscriptionTopic(AnyEvent, 0, false, events.Event.Ordering.Default)
}
