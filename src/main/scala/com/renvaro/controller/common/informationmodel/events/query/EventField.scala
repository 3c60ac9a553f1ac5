package com.renvaro.controller.common.informationmodel.events.query

import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.symbollists.EventVisibility
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.utils.time.DateTimeOrdering
import org.joda.time.DateTime

import scala.annotation.unchecked.uncheckedVariance

/**
 * A field of an [[com.renvaro.controller.common.informationmodel.events.Event]]: reads the value of type A from an event.
 */
sealed trait EventField[+A] extends (Event => A)

/**
 * Type class for [[com.renvaro.controller.common.informationmodel.events.Event]] field which defines a (partial) ordering
 * over the values of this field.
 *
 * @tparam A Type of the field to get
 */
// Covariant, so a field stands in patterns on any EventFieldComparison, e.g. EventFieldComparison(IdField, _, _).
sealed abstract class OrderedEventField[+A](implicit val ordering: PartialOrdering[A @uncheckedVariance]) extends EventField[A] {}

/**
 * Type class for [[com.renvaro.controller.common.informationmodel.events.Event]] field which is used in [[com.renvaro.controller.common.informationmodel.events.query.ContainsEventQueryCriterion]].
 * These are either textual fields or types which can easily be converted to String (like Ids).
 * Creates an [[com.renvaro.controller.common.informationmodel.events.query.ContainsEventQueryCriterion]] based on this field and the String given to the `contains` method
 *
 * @tparam A Type of the field to get
 */
sealed trait ContainsFilterField[A] extends EventField[A] {
  /**
   * Return None when the value has no textual form; ContextField and MessageField always return
   * Some.
   */
  protected def mapValueToOptionalString(value: A): Option[String]

  /**
   * Applies this field to the event first, then turns the extracted value into text, so a contains
   * criterion can work on any event.
   */
  def mapEventToOptionalString(event: Event): Option[String] = andThen(mapValueToOptionalString)(event)

  def contains(value: String): ContainsEventQueryCriterion = ContainsEventQueryCriterion(this, value)
}

object EventFields {

  /**
   * The PartialOrdering for EventId is taken from implicit scope, as no ordering is passed here.
   */
  implicit case object IdField extends OrderedEventField[EventId] {
    def apply(event: Event) = event.id
  }

  /**
   * The ordering is passed explicitly, so paths are compared by CanonicalPathOrdering.
   */
  implicit case object ContextField extends OrderedEventField[CanonicalPath]()(CanonicalPath.CanonicalPathOrdering) with ContainsFilterField[CanonicalPath] {
    def apply(event: Event) = event.context

    protected def mapValueToOptionalString(value: CanonicalPath): Option[String] = Some(value.toString)
  }

  implicit case object ProceduralContextField extends OrderedEventField[Option[CanonicalPath]] with ContainsFilterField[Option[CanonicalPath]] {
    def apply(event: Event) = event.proceduralContext

    /**
     * An event without a procedural context yields None rather than an empty string.
     */
    protected def mapValueToOptionalString(value: Option[CanonicalPath]) = value.map(_.toString)
  }

  implicit case object SubjectIdField extends ContainsFilterField[Option[SubjectId]] {
    def apply(event: Event) = event.subject

    /**
     * An event without a subject yields None, just as a missing procedural context does.
     */
    protected def mapValueToOptionalString(value: Option[SubjectId]) = value.map(_.string)
  }

  implicit case object MessageField extends ContainsFilterField[String] {
    def apply(event: Event) = event.message

    protected def mapValueToOptionalString(value: String): Option[String] = Some(value)
  }

  implicit case object PriorityField extends OrderedEventField[Priority.Symbol]()(Priority.Ordering) {
    def apply(event: Event) = event.priority
  }

  implicit case object VisibilityField extends OrderedEventField[EventVisibility.Symbol]()(EventVisibility.Ordering) {
    def apply(event: Event) = event.visibility
  }

  implicit case object TimestampField extends OrderedEventField[DateTime]()(DateTimeOrdering) {
    def apply(event: Event) = event.timestamp
  }
  
  implicit case object TypeIdField extends OrderedEventField[EventTypeId] {
    def apply(event: Event) = event.typeId
  }
}
