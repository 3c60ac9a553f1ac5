/*
 * Builds composable predicates over events: leaf criteria compare one event field, search a text
 * field, or check acknowledgement, and And, Or and Not nodes combine them, each node being a
 * function from Event to Boolean. The companion object supplies ready-made leaves for context
 * ancestry, priority, visibility and time windows. separateIdCriterion flattens a conjunction and
 * pulls out an event-id comparison so a caller can handle it apart from the rest. TypedExtractor
 * recovers a comparison's value type at runtime, which the id splitting depends on.
 */
package com.renvaro.controller.common.informationmodel.events.query

import scala.reflect.ClassTag
import com.renvaro.controller.common.informationmodel.auth.authorization.AuthorizationComponent
import com.renvaro.controller.common.informationmodel.events.{Event, EventId, EventTypeId, Priority}
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.symbollists.EventVisibility
import com.renvaro.controller.utils.debug.ProperToString
import com.renvaro.controller.utils.performance.Maybe
import com.renvaro.controller.utils.types.ProperSerializable
import org.joda.time.DateTime
import java.util.regex.Pattern

object EventQueryCriterion {

  /**
   * @param context
   * @return criterion for parent or equal context
   */
  def sameOrParentContext(context: CanonicalPath): EventQueryCriterion = EventFieldComparison(EventFields.ContextField, LessThanOrEquals, context)

  /**
   * @param context
   * @return criterion for child or equal context
   */
  def sameOrChildContext(context: CanonicalPath): EventQueryCriterion = EventFieldComparison(EventFields.ContextField, GreaterThanOrEquals, context)

  /**
   * @param path of procedural context
   * @return criterion for parent or equal procedural context
   */
  def sameOrParentProceduralContext(path: CanonicalPath): EventQueryCriterion = EventFieldComparison(EventFields.ProceduralContextField, LessThanOrEquals, Some(path))

  /**
   * @param path of procedural context
   * @return criterion for child or equal procedural context
   */
  def sameOrChildProceduralContext(path: CanonicalPath): EventQueryCriterion = EventFieldComparison(EventFields.ProceduralContextField, GreaterThanOrEquals, Some(path))

  /**
   * @param priority
   * @return EventQueryCriterion for priority higher or equal to input priority.
   */
  def atLeastAsImportantAs(priority: Priority.Symbol): EventQueryCriterion = EventFieldComparison(EventFields.PriorityField, GreaterThanOrEquals, priority)

  /**
   * Precomputed thresholds, built once when the object is initialised, so callers can share them
   * instead of rebuilding equal criteria.
   */
  val atLeastAsImportantAsInfo = atLeastAsImportantAs(Priority.Info)
  val atLeastAsImportantAsNotice = atLeastAsImportantAs(Priority.Notice)
  val atLeastAsImportantAsWarn = atLeastAsImportantAs(Priority.Warn)
  val atLeastAsImportantAsError = atLeastAsImportantAs(Priority.Error)
  val atLeastAsImportantAsAlarm = atLeastAsImportantAs(Priority.Alarm)

  /**
   * Mirror of atLeastAsImportantAs using LessThanOrEquals, so each value admits its own priority
   * and every priority below it in the field's ordering.
   */
  object AtMostAsImportantAs {
    def apply(priority: Priority.Symbol): EventQueryCriterion = EventFieldComparison(EventFields.PriorityField, LessThanOrEquals, priority)

    val info = apply(Priority.Info)
    val notice = apply(Priority.Notice)
    val warn = apply(Priority.Warn)
    val alarm = apply(Priority.Alarm)
    val error = apply(Priority.Error)
    
  }

  /**
   * The cutoff comes from the supplied now, not from evaluation time, and is exclusive: with now
   * at 12:00 this keeps events stamped after 11:00, but not at 11:00 exactly.
   */
  def withinLastHour(now: DateTime): EventQueryCriterion = EventFieldComparison(EventFields.TimestampField, GreaterThan, now.minusHours(1))
  def withinLastDay(now: DateTime): EventQueryCriterion = EventFieldComparison(EventFields.TimestampField, GreaterThan, now.minusDays(1))
  def withinLastWeek(now: DateTime): EventQueryCriterion = EventFieldComparison(EventFields.TimestampField, GreaterThan, now.minusWeeks(1))
  def withinLastMonth(now: DateTime): EventQueryCriterion = EventFieldComparison(EventFields.TimestampField, GreaterThan, now.minusMonths(1))
  def withinLastYear(now: DateTime): EventQueryCriterion = EventFieldComparison(EventFields.TimestampField, GreaterThan, now.minusYears(1))

  /**
   * List of criteria for event queries or query subscriptions, both having filter capabilities on username.
   */
  val UsernameFilterCriterion = Seq.empty[EventQueryCriterion]

  def atLeastAsVisibleAs(visibility: EventVisibility.Symbol): EventQueryCriterion = EventFieldComparison(EventFields.VisibilityField, GreaterThanOrEquals, visibility)

  val atLeastAsVisibleAsService = atLeastAsVisibleAs(EventVisibility.Service)
  val atLeastAsVisibleAsGeneral = atLeastAsVisibleAs(EventVisibility.General)

  /**
   * Returns the event-id comparison and the remaining criterion. Example: (A && id <=
   * Long.MaxValue) && id > 5 flattens to [A, id <= Max, id > 5], the Max bound is dropped, the id
   * part moves to the end, reduction gives A && id > 5, and the result is (Some(id > 5), A). When
   * no case matches, the original criterion is returned unchanged, not the prepared one.
   */
  def separateIdCriterion(criterion: EventQueryCriterion): (Option[EventFieldComparison[EventId]], EventQueryCriterion) = {

    /**
     * An upper bound of Long.MaxValue does not limit the query, so it can be removed
     */
    def removeMaxLongUpperBound(eqcs: Seq[EventQueryCriterion]) = eqcs.filter {
      // The extractor first checks that the value is an EventId; the nested pattern then requires
      // the id field and an upper-bound operator.
      case EventFieldComparison.TypedExtractor.EventId(EventFieldComparison(EventFields.IdField, LessThan | LessThanOrEquals, eventId)) if eventId.sequenceNumber == Long.MaxValue => false
      case _ => true
    }

    def reorderIdToTailPosition(eqcs: Seq[EventQueryCriterion]): Seq[EventQueryCriterion] = {
      val (idEQCs, nonIdEQCs) = eqcs.partition {
        case EventFieldComparison.TypedExtractor.EventId(_) => true
        case _ => false
      }
      // Id criteria go last so that the left-nested reduction in prepare puts one of them as the
      // right child of the outermost And, where the match below looks for it.
      nonIdEQCs ++ idEQCs
    }

    // Only And nodes are flattened; Or and Not nodes stay whole as single elements.
    def collectAnds(eqc: EventQueryCriterion): Seq[EventQueryCriterion]=eqc match{
      case AndEventQuery(e1, e2) => collectAnds(e1) ++ collectAnds(e2)
      case eqc: EventQueryCriterion => Seq(eqc)
    }

    def simplifyAnds(ands: Seq[EventQueryCriterion]) = reorderIdToTailPosition(removeMaxLongUpperBound(ands))

    /**
     * Flattens the Ands, removes Long.MaxValue upper bounds and moves id criteria to the end
     */
    def prepare(eventQueryCriterion: EventQueryCriterion) = {
      // reduceOption nests to the left, so [a, b, c] becomes (a && b) && c; if filtering removed
      // everything, AnyEvent stands in for the empty conjunction.
      simplifyAnds(collectAnds(eventQueryCriterion)).reduceOption(_ && _).getOrElse(AnyEvent)
    }

    prepare(criterion) match {
      case EventFieldComparison.TypedExtractor.EventId(eventIDCriterion) => (Some(eventIDCriterion), AnyEvent)
      // With several id criteria left, only the last is extracted; the others stay inside other.
      case AndEventQuery(other, EventFieldComparison.TypedExtractor.EventId(eventIDCriterion)) => (Some(eventIDCriterion), other)
      case AndEventQuery(EventFieldComparison.TypedExtractor.EventId(eventIDCriterion), other) => (Some(eventIDCriterion), other)
      case _ => (None, criterion)
    }
  }

  def permissionQuery(permissionProfile: AuthorizationComponent#PermissionProfile): EventQueryCriterion =
    {
      // Searches Priority.all from its end and takes the first priority the profile may
      // acknowledge; with none, NoEvent admits nothing.
      val highestAcknowledgeablePriority: Option[Priority.Symbol] = Priority.all.reverse.find(permissionProfile.subjectMayAcknowledge)
      highestAcknowledgeablePriority.fold[EventQueryCriterion](NoEvent){ priority =>
        val atMostAsImportantAs: EventQueryCriterion = AtMostAsImportantAs(priority)
        atMostAsImportantAs
      }
    }
}

/**
 * Being a Function1, a criterion can be passed straight to filter or exists; the operators below
 * build trees without simplifying them.
 */
sealed abstract class EventQueryCriterion extends Function1[Event, Boolean] with ProperSerializable with ProperToString {
  def apply(event: Event): Boolean
  def &&(that: EventQueryCriterion) = AndEventQuery(this, that)
  def ||(that: EventQueryCriterion) = OrEventQuery(this, that)
  def unary_!(): EventQueryCriterion = NotEventQuery(this)

  /**
   * Only the top node is examined, not children: And(AnyEvent, Or(NoEvent, x)) becomes Or(NoEvent,
   * x), not x.
   */
  def simplifyCriterion: EventQueryCriterion = this match {
    case AndEventQuery(AnyEvent, c2) => c2
    case AndEventQuery(c1, AnyEvent) => c1
    case AndEventQuery(NoEvent, _)   => NoEvent
    case AndEventQuery(_, NoEvent)   => NoEvent

    case OrEventQuery(AnyEvent, _)   => AnyEvent
    case OrEventQuery(_, AnyEvent)   => AnyEvent
    case OrEventQuery(NoEvent, c2)   => c2
    case OrEventQuery(c1, NoEvent)   => c1

    case c                           => c
  }

}

case class EventFieldComparison[A](field: OrderedEventField[A], operator: ComparisonOperator, value: A) extends EventQueryCriterion {
  /**
   * The comparison uses the field's own ordering, so the meaning of less or greater depends on the
   * field type.
   */
  def apply(event: Event) = operator(field(event), value)(field.ordering)
  override def toString = value match {
    // Symbol-list values print by name, keeping query strings readable.
    case symbol: com.renvaro.controller.common.informationmodel.variables.SymbolList#Symbol => s"$field ${operator} ${symbol.name}"
    case _ => s"$field ${operator} ${value}"
  }
}

object EventFieldComparison {
  /**
   * The ClassTag makes the `_: A` pattern a real runtime test on the value; for a type such as
   * Option[CanonicalPath] it can check only the outer Option class, not its content.
   */
  class TypedExtractor[A: ClassTag] {
    def unapply(efc: EventFieldComparison[_]): Maybe[EventFieldComparison[A]] = efc match {
      case efc @ EventFieldComparison(_: OrderedEventField[_], _, _: A) => Maybe(efc.asInstanceOf[EventFieldComparison[A]])
      case _ => Maybe.Nothing
    }
  }

  object TypedExtractor {

    def apply[A: ClassTag] = new TypedExtractor[A]

    val EventId = apply[EventId]
    val CanonicalPath = apply[CanonicalPath]
    val CanonicalPathOpt = apply[Option[CanonicalPath]]
    val PrioritySymbol = apply[Priority.Symbol]
    val EventVisibilitySymbol = apply[EventVisibility.Symbol]
    val TimeStamp = apply[DateTime]
    val EventTypeId= apply[EventTypeId]

  }
}

/**
 * Identity for &&, and absorbing for ||, as simplifyCriterion uses.
 */
case object AnyEvent extends EventQueryCriterion {
  def apply(event: Event) = true
  override def toString = "AnyEvent"
}

/**
 * Identity for ||, and absorbing for &&.
 */
case object NoEvent extends EventQueryCriterion {
  def apply(event: Event) = false
  override def toString = "NoEvent"
}

case class AndEventQuery(c1: EventQueryCriterion, c2: EventQueryCriterion) extends EventQueryCriterion {
  def apply(event: Event) = c1(event) && c2(event)
  override def toString = s"($c1 && $c2)"
}

case class OrEventQuery(c1: EventQueryCriterion, c2: EventQueryCriterion) extends EventQueryCriterion {
  def apply(event: Event) = c1(event) || c2(event)
  override def toString = s"($c1 || $c2)"
}

case class NotEventQuery(c1: EventQueryCriterion) extends EventQueryCriterion {
  def apply(event: Event) = !c1(event)
  override def toString = s"Not($c1)"
}

/**
 * An event whose field yields no string never matches; an empty value matches any present string.
 */
case class ContainsEventQueryCriterion(eventField: ContainsFilterField[_], value: String) extends EventQueryCriterion {
  def apply(event: Event): Boolean = {
    eventField.mapEventToOptionalString(event).exists(containsIgnoringCase)
  }
  /**
   * The value is quoted, so its characters match literally; DOTALL lets the wildcards cross line
   * breaks, and the pattern is compiled once per instance.
   */
  private[this] val searchPattern = Pattern.compile(".*" + Pattern.quote(value) + ".*", (Pattern.CASE_INSENSITIVE | Pattern.DOTALL))
  private[this] def containsIgnoringCase(content: String): Boolean = {
    searchPattern.matcher(content).matches()
  }
  override def toString = s"$eventField contains $value"
}

case class AcknowledgementEventQueryCriterion(acknowledged: Boolean) extends EventQueryCriterion {
  def apply(event: Event): Boolean = {
    // Events without notification data match neither Acknowledged nor Unacknowledged.
    event.notificationDataOpt.exists(_.hasBeenAcknowledged == acknowledged)
  }
  override def toString = if (acknowledged) "Acknowledged" else "Unacknowledged"
}
