package com.renvaro.controller.common.informationmodel.events

import akka.actor.ActorRef
import org.joda.time.DateTime
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.events.notification.NotificationData
import com.renvaro.controller.common.informationmodel.events.query.{AnyEvent, EventQueryCriterion}
import com.renvaro.controller.utils.types.ProperSerializable

import scala.collection.immutable
import scala.collection.immutable.NumericRange

/**
 * Because the trait is sealed, every message in this protocol is declared in this file, and the
 * compiler can check pattern matches over it for exhaustiveness.
 */
sealed trait EventLogMessage extends ProperSerializable

//scalastyle:off number.of.types
/**
 * Messages to and from the [[EventLog]]
 */
case class EventsForStorage(events: immutable.Seq[Event], replyTo: ActorRef) extends EventLogMessage {
}
case class EventsStored(events: immutable.Seq[Event]) extends EventLogMessage

/**
 * ack defaults to false.
 */
case class AddEvent(event: Event, ack: Boolean = false) extends EventLogMessage {
}
case class EventAdded(id: EventId) extends EventLogMessage

object EventQueryResult {
  def bySortingAndTakeApplied(query: EventQuery, events: immutable.Seq[Event], incomplete: Boolean, totalSizeOption: Option[Int]) = {
    // Sorting happens before take, so the kept events are the first ones in the query's order, not
    // the first ones in input order. For example, 250 events with the default take of 100 keep the
    // 100 that lead under eventOrdering. The drop is not applied here, and incomplete is passed
    // through unchanged rather than computed from how many events take cut off.
    val es = events sorted query.eventOrdering take query.take
    EventQueryResult(query, es, incomplete, totalSizeOption)
  }
  /**
   * totalSizeOption is Some(0) even when the query did not set returnTotalSize, and incomplete is
   * false because no events exist to be missed.
   */
  def empty(query: EventQuery) = EventQueryResult(query, Vector.empty, incomplete = false, totalSizeOption = Some(0))
}

/**
 * Repräsentiert das Ergebnis einer Abfrage.
 *
 * Aus Performanzgründen müssen die Events bereits in der durch die Query spezifizierten Reihenfolge enthalten sein.
 *
 * @param query       die Query, die diese Antwort veranlasst hat
 * @param events      die die Query erfüllenden Events
 * @param incomplete  gibt an, ob das Ergebnis unvollständig ist, d.h. wenn es mehr Events gibt, welche die Query erfüllen aber nicht in [[events]] sind
 * @param totalSizeOption   Wenn in der Query angefordert (ist nicht die Default-Einstellung), ist hier die totale Anzahl an Events enthalten, auf welche die Query zutrifft.
 */
case class EventQueryResult(query: EventQuery, events: immutable.Seq[Event], incomplete: Boolean, totalSizeOption: Option[Int]) extends EventLogMessage {
  /**
   * This lists every event and then the full query, so its length grows with the result size.
   */
  override def toString = s"EventQueryResult(incomplete=$incomplete, totalSizeOption=$totalSizeOption, events=${events.mkString(",")})  FOR  $query"
}

object EventQuery {
  val DefaultTake = 100
}

/**
 * eventOrdering is an implicit val, so inside this class it is in implicit scope wherever an
 * ordering of its type is needed. Defaults: any event, no drop, take 100, no total size.
 */
case class EventQuery(criteria: EventQueryCriterion = AnyEvent, drop: Int = 0, take: Int = EventQuery.DefaultTake, returnTotalSize: Boolean = false,
                      implicit val eventOrdering: Event.Ordering = Event.Ordering.Default) extends EventLogMessage {

  def hasDefaultOrdering: Boolean = {
    eventOrdering == Event.Ordering.Default
  }

  override def toString = s"EventQuery(drop=$drop, take=$take, returnTotalSize=$returnTotalSize, ordering=$eventOrdering, criterion=$criteria)"
}

/**
 * Wrapper around [[EventQuery]], the only difference is that an [[AckThatEventQueryWasProcessed]] is sent when the query was fully processed.
 */
private[events] case class EventQueryWithAck(query: EventQuery) extends EventLogMessage
private[events] case object AckThatEventQueryWasProcessed extends EventLogMessage

case object StoreEventsDueToScheduledFlush extends EventLogMessage

case object AcquireIdentifiers extends EventLogMessage
/**
 * The range holds Long ids, which are handed out as one contiguous or stepped block.
 */
case class DeliverIdentifiers(identifierRange: NumericRange[Long]) extends EventLogMessage

/**
 * Lade Event aus der internen VolatileEventCollection (nicht von der Platte)
 */
case class LoadEvent(id: EventId) extends EventLogMessage

/**
 * Lade Event von der Disk (nicht aus der internen VolatileEventCollection)
 */
case class LoadEventFromDatabase(id: EventId, replyTo: ActorRef) extends EventLogMessage
case class LoadEventResponse(event: Option[Event], replyTo: ActorRef) extends EventLogMessage

case class LoadNotificationForSubscription(id: EventId, replyTo: ActorRef) extends EventLogMessage
case class LoadNotificationDataForAck(acknowledgementEvent: AcknowledgementEvent) extends EventLogMessage
case class LoadedNotificationDataForAck(acknowledgementEvent: AcknowledgementEvent, notiData: NotificationData) extends EventLogMessage
case class NotificationForSubscriptionResponse(data: Option[NotificationData], id: EventId, replyTo: ActorRef) extends EventLogMessage

// neighboring messages
sealed trait AdjacentEventsMessage extends EventLogMessage
case class LoadAdjacentEvents(id: EventId, criterion: EventQueryCriterion) extends AdjacentEventsMessage
case class AdjacentEventsResponse(previousEvent: Option[Event], nextEvent: Option[Event]) extends AdjacentEventsMessage

/**
 * Batched Acknowledgement
 */
case class BatchedAcknowledgementByQuery(query: EventQuery, subjectId: SubjectId, timestamp: DateTime) extends EventLogMessage {
  /**
   * The argument order differs from the target case class's constructor: the ids come first and
   * the nonce comes last, with query, subjectId and timestamp carried over from this message.
   */
  def withAvailableIdsForAssigningAndNonce(availableIdsForAssigning: Seq[EventId], nonce: Int): BatchedAcknowledgementByQueryWithAvailableIds = {
    BatchedAcknowledgementByQueryWithAvailableIds(availableIdsForAssigning, query, subjectId, timestamp, nonce)
  }
}

/**
 * Event sent by the [[EventLog]] as reply to a [[BatchedAcknowledgementByQuery]] iff nothing else could be inferred.
 */
case object BatchedAcknowledgementByQueryComplete extends EventLogMessage

case class BatchedAcknowledgementByQueryWithAvailableIds(availableIdsForAssigning: Seq[EventId], query: EventQuery, subjectId: SubjectId, timestamp: DateTime, nonce: Int) extends EventLogMessage
/**
 * When a caller does not care about the nonce, it passes -1 as the nonce.
 */
object BatchedAcknowledgementByQueryWithAvailableIds {
  /** The [[defaultNonce]] is used iff the real nonce is not of interest. */
  val defaultNonce = -1
}

/**
 * Internal event sent by the [[EventLog]] when it has processed a
 * [[BatchedAcknowledgementByQueryWithAvailableIds]].
 */
case class BatchedAcknowledgementByQueryWithAvailableIdsComplete(acknowledgementEvents: Seq[AcknowledgementEvent],
                                                                 remainingIds: Seq[EventId],
                                                                 nonce: Int) extends EventLogMessage

/**
 * Internal event sent by the [[EventLog]] after a [[TryUpdateNotification]] after a notification was processed by a subscriber
 *
 * @param acknowledgement the acknowledgement originating from the processing of the notification
 */
private[events] case class ProcessedAcknowledgement(acknowledgement: AcknowledgementEvent) extends EventLogMessage

/**
 * Event sent by a [[NotificationSubscriber]] or the [[EventLog]] (internally) when it wants to update a notification's status.
 *
 * When this message is successfully processed the [[EventLog]] sends a [[NotificationUpdatedBy]] message.
 *
 * @param ev `AcknowledgementEvent` with which the corresponding Notification should be updated
 */
case class TryUpdateNotification(ev: AcknowledgementEvent) extends EventLogMessage

/**
 * Event received after a [[TryUpdateNotification]] was successfully processed and the Notification was updated.
 *
 * @param acknowledgementEvent The [[AcknowledgementEvent]] which was used to update the Notification.
 */
case class NotificationUpdatedBy(acknowledgementEvent: AcknowledgementEvent) extends EventLogMessage

/**
 * Event received after a [[TryUpdateNotification]] was processed and the Notification WAS NOT updated.
 *
 * @param acknowledgementEvent The [[AcknowledgementEvent]] which was NOT used to update the Notification.
 */
case class AcknowledgementIgnored(acknowledgementEvent: AcknowledgementEvent) extends EventLogMessage

case object DeleteAllEvents extends EventLogMessage
case object DeleteAllEventsDone extends EventLogMessage
