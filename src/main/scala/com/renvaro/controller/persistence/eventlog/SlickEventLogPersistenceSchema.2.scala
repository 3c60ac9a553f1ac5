package com.renvaro.controller.persistence.eventlog

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.events.Event.Default
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.events.notification._
import com.renvaro.controller.common.informationmodel.events.query._
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference}
import com.renvaro.controller.common.informationmodel.symbollists.{EventVisibility, NotificationChannel}
import com.renvaro.controller.persistence.Isos.Implicits._
import com.renvaro.controller.persistence.implementation.slick.{SQLiteSlickComponent, SlickHelperMethodsComponent}
import org.joda.time.DateTime

import scala.math.Ordering.Implicits._

trait SlickEventLogPersistenceSchema extends SlickHelperMethodsComponent {
  self: SQLiteSlickComponent with SlickHelperMethodsComponent =>

  import driver.api._

  trait TablesLike {

    val eventsTableName: String
    val notificationsTableName: String

    final class Events(tag: Tag) extends TablesLike.EventsLike(tag, eventsTableName) {
      override def companion: TablesLike.EventsLikeCompanion = Events
    }

    object Events extends TablesLike.EventsLikeCompanion {
      val query = TableQuery[Events]
      /**
       * A left join keeps events without a notification; the notification side is then an Option.
       */
      lazy val eventWithNotification =  query joinLeft Notifications.query on (_.id === _.eventId)
    }

    final class Notifications(tag: Tag) extends TablesLike.NotificationsLike[Events](tag, notificationsTableName, Events.query)

    object Notifications {
      val query = TableQuery[Notifications]
    }

  }

  object TransientTables extends TablesLike {
    val eventsTableName = "EVENTS_transient"
    val notificationsTableName = "NOTIFICATIONS_transient"

    /**
     * Builds both transient tables in one action; it has to run before any query on them.
     */
    val createSchemaAction =
    (Events.query.schema ++ Notifications.query.schema).create
  }

  object PersistentTables extends TablesLike {
    val eventsTableName = "EVENTS"
    val notificationsTableName = "NOTIFICATIONS"

    /**
     * Only the persistent set keeps this table; the transient set has none.
     */
    final class NextAvailableId(tag: Tag) extends TablesLike.NextAvailableIdLike(tag, "NEXTAVAILABLE")
    object NextAvailableId {
      lazy val query = TableQuery[NextAvailableId]
    }
  }

  case class PersistedEvent(typeId: EventTypeId,
                            subclass: EventSubclass,
                            kind: EventKind.Symbol,
                            priority: Priority.Symbol,
                            priorityNoticeOrMoreSevere: Boolean,
                            priorityWarnOrMoreSevere: Boolean,
                            priorityAlarmOrMoreSevere: Boolean,
                            id: EventId,
                            message: String,
                            timestamp: DateTime,
                            subject: Option[SubjectId],
                            context: CanonicalPath,
                            contextPathElem0: Option[ChildReference],
                            contextPathElem1: Option[ChildReference],
                            contextPathElem2: Option[ChildReference],
                            proceduralContext: Option[CanonicalPath],
                            session: Option[SessionId],
                            visibility: EventVisibility.Symbol,
                            acknowledgedEventId: Option[EventId],
                            arguments: scala.collection.immutable.Seq[RemoteLocalizableValue[_]]
                           ) extends Event {

    type Copy = Default

    /**
     * A freshly converted event never carries notification data; that comes from the joined
     * notifications table.
     */
    override def notificationDataOpt: Option[NotificationData] = None

    override def withId(id: EventId): Event = copy(id = id)

    override def withNotificationData(notificationData: NotificationData) = {
      // The result is a Default, so the derived priority flags and path-element columns are
      // dropped.
      PersistedEventWithNotificationData(this, Some(notificationData))
    }
  }

  object PersistedEvent {

    def fromEvent(event: Event): PersistedEvent = {

      import event._
      PersistedEvent(
        typeId = typeId,
        subclass = subclass,
        kind = kind,
        priority = priority,
        priorityNoticeOrMoreSevere = priority >= Priority.Notice,
        priorityWarnOrMoreSevere = priority >= Priority.Warn,
        priorityAlarmOrMoreSevere = priority >= Priority.Alarm,
        id = id,
        message = message,
        timestamp = timestamp,
        subject = subject,
        context = context,
        contextPathElem0 = context.childReferenceAtOpt(0),
        contextPathElem1 = context.childReferenceAtOpt(1),
        contextPathElem2 = context.childReferenceAtOpt(2),
        proceduralContext = proceduralContext,
        session = session,
        visibility = visibility,
        acknowledgedEventId = acknowledgedEventId,
        arguments = arguments
      )

    }
  }

  object PersistedEventWithNotificationData {
    def apply(pe: PersistedEvent, notificationDataOpt: Option[NotificationData]): Default = {

      import pe._

      Default(
        typeId = typeId,
        subclass = subclass,
        kind = kind,
        priority = priority,
        id = id,
        message = message,
        timestamp = timestamp,
        subject = subject,
        context = context,
        proceduralContext = proceduralContext,
        session = session,
        visibility = visibility,
        notificationDataOpt = notificationDataOpt,
        acknowledgedEventId = acknowledgedEventId,
        arguments = arguments
      )
    }
  }

  case class NotificationContainer(eventId: EventId,
                                   hasBeenAcknowledged: Boolean,
                                   subject: Option[SubjectId],
                                   timestamp: Option[DateTime],
                                   channels: Set[NotificationChannel.Type.Symbol]) {
    def notificationData = NotificationData(hasBeenAcknowledged, subject, timestamp, channels)
  }

  // Builds the filter for the negation of a criterion by pushing the negation into the criterion
  private def negate[E <: TablesLike.EventsLike, N <: TablesLike.NotificationsLike[E]](criterion: EventQueryCriterion, events: E, notificationOpt: Rep[Option[N]]): Rep[Boolean] = {

    // Matches contains-filter fields whose column may be empty and yields the condition for the empty case
    object OptionalEventField {
      def unapply(field: ContainsFilterField[_]): Option[Rep[Boolean]] = field match {
        case EventFields.ProceduralContextField => Some(events.proceduralContext.?.isEmpty)
        case _ => None
      }
    }

    criterion match {
      case AcknowledgementEventQueryCriterion(_) => !createFilterFunction(criterion, (events, notificationOpt))

      case AnyEvent => createFilterFunction(NoEvent, (events, notificationOpt))

      case NoEvent => createFilterFunction(AnyEvent, (events, notificationOpt))

      // De Morgan: NOT (a AND b) becomes NOT a OR NOT b, recursing so the negation reaches the
      // leaves.
      case AndEventQuery(criterion1, criterion2) => negate(criterion1, events, notificationOpt) || negate(criterion2, events, notificationOpt)

      case OrEventQuery(criterion1, criterion2) => negate(criterion1, events, notificationOpt) && negate(criterion2, events, notificationOpt)

      // A double negation yields the inner criterion unchanged.
      case NotEventQuery(innerCriterion) => createFilterFunction(innerCriterion, (events, notificationOpt))

      case c: EventFieldComparison[_] =>
        def negated: Rep[Boolean] = !createFilterFunction(c, (events, notificationOpt))
        c.field match {
          case EventFields.ContextField => negated
          case EventFields.ProceduralContextField =>
            negateProceduralContextComparison(c.asInstanceOf[EventFieldComparison[Option[CanonicalPath]]], negated, events, notificationOpt)
          // Other fields flip the operator, for example "<" to ">=", rather than wrapping the
          // comparison in NOT.
          case _ => createFilterFunction(c.copy(operator = c.operator.negate), (events, notificationOpt))
        }

      case c@ContainsEventQueryCriterion(field, _) =>
        def filterFunc: Rep[Boolean] = createFilterFunction(c, (events, notificationOpt))
        field match {
          case OptionalEventField(hasEmptyValue) => hasEmptyValue || !filterFunc
          case _ => !filterFunc
        }
    }
  }

  /**
   * A missing procedural context is handled as lower than every path: plain NOT over a NULL column
   * yields NULL, which would drop events without one, so each case states explicitly whether those
   * events belong to the negated result.
   */
  private def negateProceduralContextComparison[E <: TablesLike.EventsLike, N <: TablesLike.NotificationsLike[E]](proceduralContextComparison: EventFieldComparison[Option[CanonicalPath]], negated: => Rep[Boolean], events: E, notificationOpt: Rep[Option[N]]): Rep[Boolean] = {
    (proceduralContextComparison.operator, proceduralContextComparison.value) match {
      // Nothing is below an absent path, so the original matches no rows and its negation matches
      // all.
      case (LessThan, None) => true
      case (GreaterThanOrEquals, None) => false
      // "<= None" matches only events without a procedural context, so its negation keeps exactly
      // those that have one.
      case (LessThanOrEquals, None) => events.proceduralContext.?.isDefined
      case (NotEquals | Equals, _) => createFilterFunction(proceduralContextComparison.copy(operator = proceduralContextComparison.operator.negate), (events, notificationOpt))
      case (GreaterThan, None) => events.proceduralContext.?.isEmpty
      // The original "< path" includes events without a procedural context, so the negation must
      // leave them out again.
      case (GreaterThan | GreaterThanOrEquals, Some(_)) => events.proceduralContext.?.isEmpty || negated
      // The original "<= path" and "< path" include events without a procedural context, so the
      // negation must exclude them.
      case (LessThan | LessThanOrEquals, Some(_)) => events.proceduralContext.?.isDefined && negated
    }
  }

  /**
    * Maps an event query to a filter function for use in a filter operation on a TableQuery
    *
    * This method requires a `tables` argument to allow creating polymorphic queries in regard to
    * the used event table (single table or combined with notification table). The notification table
    * is wrapped in an `Option` to allow event-only and event-and-notification queries with the same
    * method.
    *
    * @param criterion the query
    * @param tables The event and notification tables to apply the filter function on
    * @tparam E the events table
    * @tparam N the notifications table
    */
  def createFilterFunction[E <: TablesLike.EventsLike, N <: TablesLike.NotificationsLike[E]](criterion: EventQueryCriterion, tables: (E, Rep[Option[N]])): Rep[Boolean] = {

    val (events, notificationOpt) = tables

    criterion match {
      case AnyEvent => true
      case NoEvent => false
      case ContainsEventQueryCriterion(field, filterValue) =>
        createContainsFilter(field, filterValue, events)

      case AcknowledgementEventQueryCriterion(acknowledged) =>
        // getOrElse(false) makes the filter false, not NULL, for events with no notification row,
        // so negating it includes those events.
        notificationOpt.map(_.hasBeenAcknowledged === acknowledged).getOrElse(false)

      case AndEventQuery(criterion1, criterion2) => createFilterFunction(criterion1, tables) && createFilterFunction(criterion2, tables)

      case OrEventQuery(criterion1, criterion2) => createFilterFunction(criterion1, tables) || createFilterFunction(criterion2, tables)

      case NotEventQuery(innerCriterion) => negate(innerCriterion, events, notificationOpt)

      // The first comparison builder defined for this value, field and operator wins; if none is,
      // apply throws a MatchError.
      case c: EventFieldComparison[_] =>
        (idComparison(events.id)
          orElse priorityComparison(events)
          orElse contextComparison(events)
          orElse proceduralContextComparison(events.proceduralContext)
          orElse timestampComparison(events.timestamp)
          orElse typeIdComparison(events.typeId)
          orElse visibilityLevelComparison(events.visibilityLevel))
          .apply((c.value, c.field, c.operator))
    }
  }
}
