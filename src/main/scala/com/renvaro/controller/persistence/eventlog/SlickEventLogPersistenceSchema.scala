/*
 * Maps event log entries to SQLite tables with Slick and turns event query criteria into Slick
 * filter expressions. Events are stored as PersistedEvent rows, which add precomputed priority
 * flags and the first three context path elements; notifications are stored as
 * NotificationContainer rows linked to their event. A left join of the two is read back into full
 * events through PersistedEventWithNotificationData. The same table classes exist twice, as a
 * transient and a persistent set that differ in table names. createFilterFunction walks a
 * criterion tree recursively and hands field comparisons to per-field partial functions, while
 * negate pushes NOT down so that empty optional columns still get the intended result.
 */
package com.renvaro.controller.persistence.eventlog

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.events.Event.Default
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.events.notification._
import com.renvaro.controller.common.informationmodel.events.query._
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference}
import com.renvaro.controller.common.informationmodel.symbollists.{EventVisibility, NotificationChannel}
import com.renvaro.controller.persistence.Isos
import com.renvaro.controller.persistence.Isos.Implicits._
import com.renvaro.controller.persistence.implementation.slick.{SQLiteSlickComponent, SlickHelperMethodsComponent}
import org.joda.time.DateTime

import scala.math.Ordering.Implicits._

object SlickEventLogPersistenceSchema

trait SlickEventLogPersistenceSchemaNormalized {

}

trait SlickEventLogPersistenceSchema extends SlickHelperMethodsComponent {
  // The self type supplies the Slick driver whose api is imported below.
  self: SQLiteSlickComponent with SlickHelperMethodsComponent =>

  import driver.api._

  /**
   * Tables with configurable names. The classes are nested, so each object extending this trait
   * gets its own Events and Notifications types bound to its own table names.
   */
  trait TablesLike {

    val eventsTableName: String
    val notificationsTableName: String

    final class Events(tag: Tag) extends TablesLike.EventsLike(tag, eventsTableName) {
      /**
       * Lets code holding a row class reach the query of its own table set.
       */
      override def companion: TablesLike.EventsLikeCompanion = Events
    }

    object Events extends TablesLike.EventsLikeCompanion {
      val query = TableQuery[Events]
      /**
       * Pairs every event with its notification row, if any; events without one get None on the
       * right.
       */
      lazy val eventWithNotification =  query joinLeft Notifications.query on (_.id === _.eventId)
    }

    /**
     * Its foreign key points at the Events query of the same set.
     */
    final class Notifications(tag: Tag) extends TablesLike.NotificationsLike[Events](tag, notificationsTableName, Events.query)

    object Notifications {
      val query = TableQuery[Notifications]
    }

  }

  object TransientTables extends TablesLike {
    val eventsTableName = "EVENTS_transient"
    val notificationsTableName = "NOTIFICATIONS_transient"

    /**
     * Create statements for both transient tables together.
     */
    val createSchemaAction =
    (Events.query.schema ++ Notifications.query.schema).create
  }

  object PersistentTables extends TablesLike {
    val eventsTableName = "EVENTS"
    val notificationsTableName = "NOTIFICATIONS"

    /**
     * Only the persistent set has this single-column NEXTAVAILABLE table.
     */
    final class NextAvailableId(tag: Tag) extends TablesLike.NextAvailableIdLike(tag, "NEXTAVAILABLE")
    object NextAvailableId {
      lazy val query = TableQuery[NextAvailableId]
    }
  }

  /**
   * One row of the events table. The three priority flags store the result of comparing the
   * priority with Notice, Warn and Alarm, so at-least filters can test one Boolean column.
   * contextPathElem0 to 2 hold the leading elements of context.
   */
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

    /**
     * Copies of this event are Default events.
     */
    type Copy = Default

    /**
     * A bare row carries no notification; withNotificationData turns it into a Default event that
     * does.
     */
    override def notificationDataOpt: Option[NotificationData] = None

    override def withId(id: EventId): Event = copy(id = id)

    override def withNotificationData(notificationData: NotificationData) = {
      PersistedEventWithNotificationData(this, Some(notificationData))
    }
  }

  object PersistedEvent {

    /**
     * The flags are computed once here with the imported Ordering on priority symbols, so a filter
     * for a priority of at least Warn can test the Warn flag instead of comparing symbols.
     */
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
    /**
     * Rebuilds a full Default event from a row plus the notification data of the joined row,
     * dropping the precomputed flags and path elements. The import hides pe.notificationDataOpt,
     * so the parameter of the same name is the one used.
     */
    def apply(pe: PersistedEvent, notificationDataOpt: Option[NotificationData]): Default = {

      import pe.{notificationDataOpt => _, _}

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

  /**
   * One notification row, keyed by its event's id; notificationData turns it into the event's
   * NotificationData.
   */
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
      /**
       * Only ProceduralContextField counts as optional here. For it, the empty case must match the
       * negation, because a contains filter never matches an empty column.
       */
      def unapply(field: ContainsFilterField[_]): Option[Rep[Boolean]] = field match {
        case EventFields.ProceduralContextField => Some(events.proceduralContext.?.isEmpty)
        case _ => None
      }
    }

    // Negation is pushed down rather than wrapping the positive filter in NOT, because SQL
    // comparisons with NULL yield NULL and NOT NULL is still not true. Rows with an empty optional
    // column would otherwise match neither a criterion nor its negation. And and Or swap by De
    // Morgan, NOT of NOT returns the inner filter, and AnyEvent and NoEvent swap.
    criterion match {
      // A missing notification already yields false through getOrElse rather than NULL, so a plain
      // NOT gives the right result here.
      case AcknowledgementEventQueryCriterion(_) => !createFilterFunction(criterion, (events, notificationOpt))

      case AnyEvent => createFilterFunction(NoEvent, (events, notificationOpt))

      case NoEvent => createFilterFunction(AnyEvent, (events, notificationOpt))

      case AndEventQuery(criterion1, criterion2) => negate(criterion1, events, notificationOpt) || negate(criterion2, events, notificationOpt)

      case OrEventQuery(criterion1, criterion2) => negate(criterion1, events, notificationOpt) && negate(criterion2, events, notificationOpt)

      case NotEventQuery(innerCriterion) => createFilterFunction(innerCriterion, (events, notificationOpt))

      case c: EventFieldComparison[_] =>
        def negated: Rep[Boolean] = !createFilterFunction(c, (events, notificationOpt))
        // Context is never empty, so NOT is enough, while procedural context needs its own table
        // of cases. The remaining fields are non-optional columns, so they use the comparison with
        // the operator's negate.
        c.field match {
          case EventFields.ContextField => negated
          case EventFields.ProceduralContextField =>
            negateProceduralContextComparison(c.asInstanceOf[EventFieldComparison[Option[CanonicalPath]]], negated, events, notificationOpt)
          case _ => createFilterFunction(c.copy(operator = c.operator.negate), (events, notificationOpt))
        }

      case c@ContainsEventQueryCriterion(field, _) =>
        def filterFunc: Rep[Boolean] = createFilterFunction(c, (events, notificationOpt))
        field match {
          // For example, NOT (procedural context contains x) matches rows whose procedural context
          // is empty as well as those whose context does not contain x.
          case OptionalEventField(hasEmptyValue) => hasEmptyValue || !filterFunc
          case _ => !filterFunc
        }
    }
  }

  /**
   * Negations of procedural context comparisons, consistent with proceduralContextComparison,
   * where None sorts below every path. < None matches no row, so its negation matches all. > some
   * path excludes empty rows, so its negation adds them back with isEmpty. < and <= some path
   * already include empty rows, so their negations require a defined value. negated is by-name and
   * is only built in the cases that use it.
   */
  private def negateProceduralContextComparison[E <: TablesLike.EventsLike, N <: TablesLike.NotificationsLike[E]](proceduralContextComparison: EventFieldComparison[Option[CanonicalPath]], negated: => Rep[Boolean], events: E, notificationOpt: Rep[Option[N]]): Rep[Boolean] = {
    (proceduralContextComparison.operator, proceduralContextComparison.value) match {
      case (LessThan, None) => true
      case (GreaterThanOrEquals, None) => false
      case (LessThanOrEquals, None) => events.proceduralContext.?.isDefined
      case (NotEquals | Equals, _) => createFilterFunction(proceduralContextComparison.copy(operator = proceduralContextComparison.operator.negate), (events, notificationOpt))
      case (GreaterThan, None) => events.proceduralContext.?.isEmpty
      case (GreaterThan | GreaterThanOrEquals, Some(_)) => events.proceduralContext.?.isEmpty || negated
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
        // Events without a notification row never match, whichever acknowledgement value is asked
        // for.
        notificationOpt.map(_.hasBeenAcknowledged === acknowledged).getOrElse(false)

      case AndEventQuery(criterion1, criterion2) => createFilterFunction(criterion1, tables) && createFilterFunction(criterion2, tables)

      case OrEventQuery(criterion1, criterion2) => createFilterFunction(criterion1, tables) || createFilterFunction(criterion2, tables)

      case NotEventQuery(innerCriterion) => negate(innerCriterion, events, notificationOpt)

      // Each partial function handles one field, and orElse tries them in turn with the value,
      // field and operator. A combination none of them covers ends in a MatchError.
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

  /**
   * Thrown by priorityComparison for a priority symbol it has no at-least test for.
   */
  final class UnsupportedPriorityComparision(detailMessage: String) extends IllegalArgumentException(detailMessage)


  
  /**
   * Procedural contexts are ordered by ancestry, with the empty value below every path. For a path
   * with elements a and b, < matches empty rows, the path of a and the path with no elements. >
   * matches descendants such as a, b, c. != also keeps empty rows, which a plain SQL inequality
   * would drop.
   */
  private def proceduralContextComparison(proceduralContext: Rep[CanonicalPath]): PartialFunction[(Any, OrderedEventField[_], ComparisonOperator), Rep[Boolean]] = {
    {
      case (Some(path: CanonicalPath), EventFields.ProceduralContextField, Equals) =>
        //Note: A check for isEmpty is intentionally not included for this case, due to the special handling of NULL == NULL comparisions (which is a non-match) in SQL
        proceduralContext === path
      case (Some(path: CanonicalPath), EventFields.ProceduralContextField, LessThan) =>
        proceduralContext.? .isEmpty || (parentFilterFunction(proceduralContext, path))
      case (Some(path: CanonicalPath), EventFields.ProceduralContextField, LessThanOrEquals) =>
        proceduralContext.? .isEmpty || proceduralContext === path || (parentFilterFunction(proceduralContext, path))
      case (Some(path: CanonicalPath), EventFields.ProceduralContextField, GreaterThan) =>
          proceduralContextPathChildFilterFunction(proceduralContext, path)
      case (Some(path: CanonicalPath), EventFields.ProceduralContextField, GreaterThanOrEquals) =>
        (proceduralContext === path) || proceduralContextPathChildFilterFunction(proceduralContext, path)
      case (Some(path: CanonicalPath), EventFields.ProceduralContextField, NotEquals) =>
        proceduralContext.? .isEmpty || !(proceduralContext === path)

      //Handle comparisons to NONE
      case (None, EventFields.ProceduralContextField, NotEquals) =>
        proceduralContext.? .isDefined
      case (None, EventFields.ProceduralContextField, Equals) =>
        proceduralContext.? .isEmpty
      case (None, EventFields.ProceduralContextField, LessThanOrEquals) =>
        proceduralContext.? .isEmpty
      case (None, EventFields.ProceduralContextField, GreaterThan) =>
        proceduralContext.? .isDefined
      case (None, EventFields.ProceduralContextField, GreaterThanOrEquals) =>
        true: Rep[Boolean]
      case (None, EventFields.ProceduralContextField, LessThan) =>
        false: Rep[Boolean]

    }
  }
  
  private def priorityComparison[E <: TablesLike.EventsLike](events: E) : PartialFunction[(Any, OrderedEventField[_], ComparisonOperator), Rep[Boolean]] = {
    // At-least tests use the precomputed flags. Info needs no flag because every row matches it,
    // and Error is matched exactly.
    def gte(value: Priority.Symbol) = {
      value match {
        case Priority.Info => true: Rep[Boolean]
        case Priority.Notice => events.priorityNoticeOrMoreSevere.isTrue
        case Priority.Warn => events.priorityWarnOrMoreSevere.isTrue
        case Priority.Alarm => events.priorityAlarmOrMoreSevere.isTrue
        case Priority.Error => events.priority === (Priority.Error: Priority.Symbol) //Note: Since Error currently the highest severity level, the exact match is equivalent
        case _ => throw new UnsupportedPriorityComparision(s"Unsupported Priority '$value'.")
      }
    }
    // locally gives the case block the method's PartialFunction type.
    locally {
      case (value: Priority.Symbol, EventFields.PriorityField, Equals) =>
        events.priority === value
      case (value: Priority.Symbol, EventFields.PriorityField, LessThan) =>
        events.priority < value
      case (value: Priority.Symbol, EventFields.PriorityField, LessThanOrEquals) =>
        events.priority <= value
      case (value: Priority.Symbol, EventFields.PriorityField, GreaterThan) =>
        // Greater than a priority means at least its next priority, so the test is gte of
        // value.nextOpt. A priority with no next value matches nothing.
        value.nextOpt.fold[Rep[Boolean]](false: Rep[Boolean])(gte(_))
      case (value: Priority.Symbol, EventFields.PriorityField, GreaterThanOrEquals) =>
        gte(value)
      case (value: Priority.Symbol, EventFields.PriorityField, NotEquals) =>
        !(events.priority === value)
    }
  }
  
  private def visibilityLevelComparison(visibilityLevel: Rep[EventVisibility.Symbol]): PartialFunction[(Any, OrderedEventField[_], ComparisonOperator), Rep[Boolean]] = {
    {
      case (value: EventVisibility.Symbol, EventFields.VisibilityField, Equals) =>
        visibilityLevel === value
      case (value: EventVisibility.Symbol, EventFields.VisibilityField, LessThan) =>
        visibilityLevel < value
      case (value: EventVisibility.Symbol, EventFields.VisibilityField, LessThanOrEquals) =>
        visibilityLevel <= value
      case (value: EventVisibility.Symbol, EventFields.VisibilityField, GreaterThan) =>
        visibilityLevel > value
      case (value: EventVisibility.Symbol, EventFields.VisibilityField, GreaterThanOrEquals) =>
        visibilityLevel >= value
      case (value: EventVisibility.Symbol, EventFields.VisibilityField, NotEquals) =>
        !(visibilityLevel === value)
    }
  }

  private type ComparisonCreator = PartialFunction[(Any, OrderedEventField[_], ComparisonOperator), Rep[Boolean]]

  /**
   * Each case imports viaMillisUtcIso, so the comparison uses that DateTime mapping rather than
   * the viaMillisIso the table columns are declared with.
   */
  private def timestampComparison(timestamp: Rep[DateTime]): ComparisonCreator = {
    case (time: DateTime, EventFields.TimestampField, Equals) => {
      import Isos.DateTime.viaMillisUtcIso
      timestamp === time
    }
    case (time: DateTime, EventFields.TimestampField, LessThan) => {
      import Isos.DateTime.viaMillisUtcIso
      timestamp < time
    }
    case (time: DateTime, EventFields.TimestampField, LessThanOrEquals) => {
      import Isos.DateTime.viaMillisUtcIso
      timestamp <= time
    }
    case (time: DateTime, EventFields.TimestampField, GreaterThan) => {
      import Isos.DateTime.viaMillisUtcIso
      timestamp > time
    }
    case (time: DateTime, EventFields.TimestampField, GreaterThanOrEquals) => {
      import Isos.DateTime.viaMillisUtcIso
      timestamp >= time
    }
    case (time: DateTime, EventFields.TimestampField, NotEquals) => {
      import Isos.DateTime.viaMillisUtcIso
      !(timestamp === time)
    }
  }

  /**
   * Each case imports eventTypeIdIso to map the type id for the comparison.
   */
  private def typeIdComparison(typeId: Rep[EventTypeId]): ComparisonCreator = {
    case (id: EventTypeId, EventFields.TypeIdField, Equals) => {
      import Isos.Implicits.eventTypeIdIso
      typeId === id
    }
    case (id: EventTypeId, EventFields.TypeIdField, LessThan) => {
      import Isos.Implicits.eventTypeIdIso
      typeId < id
    }
    case (id: EventTypeId, EventFields.TypeIdField, LessThanOrEquals) => {
      import Isos.Implicits.eventTypeIdIso
      typeId <= id
    }
    case (id: EventTypeId, EventFields.TypeIdField, GreaterThan) => {
      import Isos.Implicits.eventTypeIdIso
      typeId > id
    }
    case (id: EventTypeId, EventFields.TypeIdField, GreaterThanOrEquals) => {
      import Isos.Implicits.eventTypeIdIso
      typeId >= id
    }
    case (id: EventTypeId, EventFields.TypeIdField, NotEquals) => {
      import Isos.Implicits.eventTypeIdIso
      !(typeId === id)
    }
  }

  /**
   * Substring search with LIKE on the string form of a column. Optional columns are guarded by
   * nonEmpty, so an empty column gives false rather than NULL and its negation gives true. For
   * subjects, the pattern requires one character and a slash before the value, e.g. value abc
   * gives _/%abc%.
   */
  private def createContainsFilter[E <: TablesLike.EventsLike](field: ContainsFilterField[_], value: String, ev: E): Rep[Boolean] = {
    import Isos.Implicits._

    val column = field match {
      // Only these four fields can be searched; any other ContainsFilterField throws a MatchError.
      case EventFields.ContextField => ev.context.asColumnOf[String]
      case EventFields.ProceduralContextField => ev.proceduralContext.asColumnOf[String]
      case EventFields.SubjectIdField => ev.subject.asColumnOf[String]
      case EventFields.MessageField => ev.message
    }

    field match {
      case EventFields.SubjectIdField => column.? .nonEmpty && (column like ("_/%" + value + "%"))
      case EventFields.ProceduralContextField => column.? .nonEmpty && (column like ("%" + value + "%"))
      case _ => column like ("%" + value + "%")
    }
  }

  /**
   * Base classes shared by both table sets, which pass in their table names.
   */
  object TablesLike {
    /** What the companion of an events table offers. */
    trait EventsLikeCompanion {
      def query: TableQuery[_ <: EventsLike]
    }

    /**
     * DateTime columns in this class use viaMillisIso.
     */
    abstract class EventsLike(tag: Tag, name: String) extends Table[PersistedEvent](tag, name) {
      import Isos.DateTime.viaMillisIso

      def companion: EventsLikeCompanion

      def id = column[EventId]("ID", O.PrimaryKey)
      def typeId = column[EventTypeId]("TYPE_ID")
      def subclass = column[EventSubclass]("SUBCLASS")
      def kind = column[EventKind.Symbol]("KIND")
      def priority = column[Priority.Symbol]("PRIORITY")
      def priorityNoticeOrMoreSevere = column[Boolean]("PRIORITY_NOTICE_OR_MORE_SEVERE")
      def priorityWarnOrMoreSevere = column[Boolean]("PRIORITY_WARN_OR_MORE_SEVERE")
      def priorityAlarmOrMoreSevere = column[Boolean]("PRIORITY_ALARM_OR_MORE_SEVERE")
      def message = column[String]("MESSAGE")
      def timestamp = column[DateTime]("TIMESTAMP")
      def subject = column[SubjectId]("SUBJECT")
      def context = column[CanonicalPath]("CONTEXT")
      def contextPathElem0 = column[ChildReference]("CONTEXT_PATH_ELEM_0")
      def contextPathElem1 = column[ChildReference]("CONTEXT_PATH_ELEM_1")
      def contextPathElem2 = column[ChildReference]("CONTEXT_PATH_ELEM_2")
      def proceduralContext = column[CanonicalPath]("PROCEDURAL_CONTEXT")
      def session = column[SessionId]("SESSION")
      def visibilityLevel = column[EventVisibility.Symbol]("VISIBILITY_LEVEL")
      def acknowledgedEventId = column[EventId]("ACKNOWLEDGED_EVENT_ID")
      def arguments = column[scala.collection.immutable.Seq[RemoteLocalizableValue[_]]]("ARGUMENTS")

      /**
       * The tuple order must match PersistedEvent's constructor. Columns read with .? are the
       * nullable ones, mapped to Option fields.
       */
      def * = (typeId, subclass, kind, priority, priorityNoticeOrMoreSevere, priorityWarnOrMoreSevere, priorityAlarmOrMoreSevere,
        id, message, timestamp, subject.?, context, contextPathElem0.?, contextPathElem1.?, contextPathElem2.?,
        proceduralContext.?, session.?, visibilityLevel, acknowledgedEventId.?, arguments) <> ((PersistedEvent.apply _).tupled, PersistedEvent.unapply)
    }

    /**
     * Notification table of one set; eventsQuery ties its foreign key to the events of that same
     * set.
     */
    abstract class NotificationsLike[E <: EventsLike](tag: Tag, name: String, eventsQuery: TableQuery[E]) extends Table[NotificationContainer](tag, name) {
      import Isos.DateTime.viaMillisIso

      def eventId = column[EventId]("EVENT_ID", O.PrimaryKey)
      def hasBeenAcknowledged = column[Boolean]("HAS_BEEN_ACKNOWLEDGED")
      def subject = column[SubjectId]("SUBJECT")
      def timestamp = column[DateTime]("TIMESTAMP")
      def channels = column[Set[NotificationChannel.Type.Symbol]]("CHANNELS")

      /**
       * Deleting an event deletes its notification. The constraint name includes the table name,
       * so the two sets get distinct constraint names.
       */
      def event = foreignKey(name + "_EVENT_FK", eventId, eventsQuery)(_.id, onDelete = ForeignKeyAction.Cascade)

      def * = (eventId, hasBeenAcknowledged, subject.?, timestamp.?, channels) <> (NotificationContainer.tupled, NotificationContainer.unapply)
    }

    /**
     * A table whose rows are a single Long column.
     */
    abstract class NextAvailableIdLike(tag: Tag, name: String) extends Table[Long](tag, name) {
      def maxId = column[Long]("MAX_ID")
      def * = maxId
    }
  }

  private def idComparison(id: Rep[EventId]): ComparisonCreator = {
    case (value: EventId, EventFields.IdField, Equals) => id === value
    case (value: EventId, EventFields.IdField, LessThan) => id < value
    case (value: EventId, EventFields.IdField, LessThanOrEquals) => id <= value
    case (value: EventId, EventFields.IdField, GreaterThan) => id > value
    case (value: EventId, EventFields.IdField, GreaterThanOrEquals) => id >= value
    case (value: EventId, EventFields.IdField, NotEquals) => !(id === value)
  }

  /**
   * Contexts are ordered by ancestry (CanonicalPathOrdering): less means an ancestor, greater a descendant.
   */
  private def contextComparison[E <: TablesLike.EventsLike](events: E): ComparisonCreator = {
    // context is a non-optional column, so unlike proceduralContextComparison no empty case is
    // needed.
    case (path: CanonicalPath, EventFields.ContextField, Equals) => events.context === path
    case (path: CanonicalPath, EventFields.ContextField, NotEquals) => !(events.context === path)
    case (path: CanonicalPath, EventFields.ContextField, LessThan) => parentFilterFunction(events.context, path)
    case (path: CanonicalPath, EventFields.ContextField, LessThanOrEquals) => events.context === path || parentFilterFunction(events.context, path)
    case (path: CanonicalPath, EventFields.ContextField, GreaterThan) => proceduralContextPathChildFilterFunction(events.context, path)
    case (path: CanonicalPath, EventFields.ContextField, GreaterThanOrEquals) => events.context === path || proceduralContextPathChildFilterFunction(events.context, path)
  }

  /** True where the column holds a proper ancestor of the path. */
  private def parentFilterFunction(pathColumn: Rep[CanonicalPath], path: CanonicalPath): Rep[Boolean] = {
    // scanLeft applies init once per element and tail drops the path itself. For a path with
    // elements a and b, the set holds the path of a and the path with no elements.
    val ancestors = (1 to path.elements.size).scanLeft(path)((p, _) => p.init).tail
    pathColumn inSet ancestors
  }

  /** True where the column holds a proper descendant of the path. */
  private def proceduralContextPathChildFilterFunction(pathColumn: Rep[CanonicalPath], path: CanonicalPath): Rep[Boolean] = {
    val column = pathColumn.asColumnOf[String]
    if (path.isEmpty) column =!= ""
    else column glob (path.toString.flatMap {
      case c @ ('*' | '?' | '[') => s"[$c]"
      case c                     => c.toString
    } + "/*")
  }

  /** The one-argument form of createFilterFunction, to be passed to a filter. */
  def createFilterFunction[E <: TablesLike.EventsLike, N <: TablesLike.NotificationsLike[E]](criterion: EventQueryCriterion)(tables: (E, Rep[Option[N]]))(implicit erasureDistinct: DummyImplicit): Rep[Boolean] =
    createFilterFunction(criterion, tables)
}
