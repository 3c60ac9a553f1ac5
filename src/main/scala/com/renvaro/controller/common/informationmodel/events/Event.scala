/*
 * Defines the event record used across the controller, a concrete immutable event, a sorted event
 * collection and a closed set of orderings for it. Events are built as Event.Default, given an id
 * or notification data by copying, and handed to an implicit EventSink through submit.
 * SortedEventsSet wraps an immutable SortedSet and carries its Event.Ordering, so every derived
 * set is sorted the same way. The orderings decide which events come first, for example newest id
 * first by default, or highest priority first for notifications.
 */
package com.renvaro.controller.common.informationmodel.events

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.events.notification.NotificationData
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.symbollists.EventVisibility
import com.renvaro.controller.utils.formatter.Formatter
import com.renvaro.controller.utils.types.ProperSerializable
import org.joda.time.DateTime

trait Event extends EventBase with ProperSerializable {
  type Copy <: Event

  def id: EventId
  def withId(id: EventId): Event

  def acknowledgedEventId: Option[EventId]
  def message: String
  def timestamp: DateTime
  def subject: Option[SubjectId]
  def context: CanonicalPath
  def proceduralContext: Option[CanonicalPath]
  def session: Option[SessionId]
  def arguments: scala.collection.immutable.Seq[RemoteLocalizableValue[_]]
  def visibility: EventVisibility.Symbol
  def notificationDataOpt: Option[NotificationData]

  def withNotificationData(notificationData: NotificationData): Copy

  /**
   * False when there is no notification data, so only events carrying NotificationData that is not
   * yet acknowledged count.
   */
  def isUnacknowledged: Boolean = notificationDataOpt.exists(!_.hasBeenAcknowledged)

  /**
   * The sink chosen by implicit resolution at the call site receives this event; nothing is stored
   * here.
   */
  def submit()(implicit sink: EventSink): Unit = sink(this)

  /**
   * Optional parts vanish when absent: an empty context drops the " on …" segment, and a missing
   * session prints "unknown session".
   */
  override def toString(): String = {
    val contextString: String = if(context.isEmpty) "" else s" on $context"
    val proceduralString: String = proceduralContext.fold("")(p => s" while $p")
    val subjectString: String = subject.fold("")(s => s" by ${s.string}")
    val sessionString: String = session.fold("unknown session")(_.string)
    s"$message #$id [${typeId.string}] (${priority.name}, ${kind.name}, ${subclass.string})$contextString$proceduralString$subjectString at ${Formatter.toString(timestamp)} ($sessionString) [${visibility.name}]"
  }
}

object Event {
  case class Default(typeId                : EventTypeId,
                     subclass              : EventSubclass,
                     kind                  : EventKind.Symbol,
                     priority              : Priority.Symbol,
                     id                    : EventId,
                     message               : String,
                     timestamp             : DateTime,
                     subject               : Option[SubjectId],
                     context               : CanonicalPath,
                     proceduralContext     : Option[CanonicalPath],
                     session               : Option[SessionId],
                     visibility            : EventVisibility.Symbol,
                     notificationDataOpt   : Option[NotificationData],
                     acknowledgedEventId   : Option[EventId],
                     arguments             : scala.collection.immutable.Seq[RemoteLocalizableValue[_]]) extends Event {
    type Copy = Default
    /**
     * Returns a new Default with only the notification data replaced; the receiver is unchanged.
     */
    def withNotificationData(notificationData: NotificationData): Copy = copy(notificationDataOpt = Some(notificationData))
    def withId(id: EventId): Event = copy(id = id)
  }

  /** Set of events kept sorted by the given event ordering.
    */
  sealed abstract case class SortedEventsSet(sortedEvents: scala.collection.immutable.SortedSet[Event], implicit val eventOrdering: Ordering) {
    /**
     * The implicit eventOrdering field feeds the private apply, so results keep this set's
     * ordering. Events that compare as 0 count as one element, so under Default an event with an
     * id already present is not added again.
     */
    def +(event: Event): SortedEventsSet = SortedEventsSet(sortedEvents + event)

    def -(event: Event): SortedEventsSet = SortedEventsSet(sortedEvents - event)

    /**
     * Keeps the first n events in this ordering, such as the n newest ids under Default.
     */
    def take(n: Int): SortedEventsSet = SortedEventsSet(sortedEvents.take(n))

    def size: Int = sortedEvents.size

    def isEmpty: Boolean = sortedEvents.isEmpty

    def nonEmpty: Boolean = !isEmpty

    def headOption: Option[Event] = sortedEvents.headOption

    def head: Event = sortedEvents.head

    def lastOption: Option[Event] = sortedEvents.lastOption
  }

  object SortedEventsSet {
    /**
     * Private, so callers must start from empty, single or from, and each one names an ordering.
     */
    private def apply(sortedEvents: scala.collection.immutable.SortedSet[Event])(implicit eventOrdering: Ordering): SortedEventsSet = new SortedEventsSet(sortedEvents, eventOrdering) {}

    def empty(eventOrdering: Ordering): SortedEventsSet = SortedEventsSet(scala.collection.immutable.SortedSet.empty[Event](eventOrdering))(eventOrdering)

    def single(event: Event, eventOrdering: Ordering): SortedEventsSet = SortedEventsSet(scala.collection.immutable.SortedSet[Event](event)(eventOrdering))(eventOrdering)

    /**
     * Sorting and removal of duplicates happen as the input is converted with eventOrdering. An
     * empty input gives an empty set.
     */
    def from(events: TraversableOnce[Event], eventOrdering: Ordering): SortedEventsSet = {
      implicit val ord: Ordering = eventOrdering
      SortedEventsSet(events.to[scala.collection.immutable.SortedSet])
    }
  }

  /** Closed set of event orderings; comparison delegates to the wrapped ordering. */
  sealed trait Ordering extends scala.math.Ordering[Event] {
    protected[this] val ordering: scala.math.Ordering[Event]
    /**
     * Final, so each case object can change only its wrapped ordering.
     */
    final override def compare(x: Event, y: Event): Int = ordering.compare(x, y)
  }
  object Ordering {
    implicit case object Default extends Ordering {
      /**
       * Reversed, so higher ids come first.
       */
      protected[this] val ordering = scala.math.Ordering.by((e: Event) => e.id).reverse
    }
    implicit case object IncreasingId extends Ordering {
      protected[this] val ordering = scala.math.Ordering.by((e: Event) => e.id)
    }
    implicit case object ForNotifications extends Ordering {
      /**
       * Sorts by priority, then by id, and reverses the result, so the highest priority comes
       * first and ties put the higher id first.
       */
      protected[this] val ordering = scala.math.Ordering.by((e: Event) => (e.priority, e.id))(scala.math.Ordering.Tuple2(Priority.Ordering, EventId.eventIdOrdering)).reverse
    }
    implicit case object MinPrio extends Ordering {
      /**
       * Priority ascending; for equal priority the sequence numbers are negated, so sequence 9
       * (-9) sorts before sequence 5 (-5).
       */
      protected[this] val ordering = scala.math.Ordering.by((e: Event) => (e.priority, -e.id.sequenceNumber))(scala.math.Ordering.Tuple2(Priority.Ordering, scala.math.Ordering.Long))
    }
  }
}
