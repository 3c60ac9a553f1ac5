/*
 * Turns a tree of filter objects built from request data into an event query criterion, with each
 * node converting itself by a recursive call to toEventQueryCriterion. Leaf nodes take their event
 * field from an implicit type-class instance for their value type, while the And, Or and Not nodes
 * combine the criteria of their children. A bad operator name raises FilterRequestException.
 */
package com.renvaro.controller.servicebinding.spray

import com.renvaro.controller.common.informationmodel.events.query.{ AnyEvent, ComparisonOperator, ContainsFilterField, Equals, EventFieldComparison, EventQueryCriterion, GreaterThan, GreaterThanOrEquals, LessThan, LessThanOrEquals, NoEvent, NotEquals, NotEventQuery, OrderedEventField }

case class FilterRequestException(msg: String) extends Exception(msg)

sealed trait FilterObject {
  def toEventQueryCriterion: EventQueryCriterion
}

case class InFilterObject[A: OrderedEventField](values: Seq[A]) extends FilterObject {
  protected val field: OrderedEventField[A] = implicitly[OrderedEventField[A]]

  def toEventQueryCriterion: EventQueryCriterion = {
    // Each value becomes an Equals comparison, joined with || onto a NoEvent seed, so Seq(1, 2)
    // yields a NoEvent || (= 1) || (= 2) shape and an empty Seq yields NoEvent alone.
    values.map(v => EventFieldComparison(field, Equals, v)).fold(NoEvent) {
      case (f1, f2) => f1 || f2
    }
  }
}

case class ComparisonFilterObject[A: OrderedEventField](operator: String, value: A) extends FilterObject {
  protected val field: OrderedEventField[A] = implicitly[OrderedEventField[A]]

  /**
   * The operator is resolved when the object is constructed, so an unknown name such as "like"
   * throws here rather than at conversion.
   */
  private[this] val compOperator: ComparisonOperator = operator match {
    case FilterOperatorNames.equalsOperator => Equals
    case FilterOperatorNames.notEqualsOperator => NotEquals
    case FilterOperatorNames.greaterOperator => GreaterThan
    case FilterOperatorNames.lessOperator => LessThan
    case FilterOperatorNames.greaterOrEqualsOperator => GreaterThanOrEquals
    case FilterOperatorNames.lessOrEqualsOperator => LessThanOrEquals
    case _ => throw FilterRequestException(s"Operator $operator is not a ComparisonOperator")
  }

  def toEventQueryCriterion: EventQueryCriterion = {
    EventFieldComparison(field, compOperator, value)
  }
}

case class ContainsFilterObject[A: ContainsFilterField](value: String) extends FilterObject {
  val field: ContainsFilterField[A] = implicitly[ContainsFilterField[A]]

  def toEventQueryCriterion: EventQueryCriterion = {
    // The value string goes unchanged to the field instance, which alone decides the criterion.
    field.contains(value)
  }
}

case class AndFilterObject(and: Seq[FilterObject]) extends FilterObject {
  def toEventQueryCriterion: EventQueryCriterion = {
    // An empty list gives AnyEvent, the neutral value for AND, so an empty "and" matches every
    // event.
    and.map(_.toEventQueryCriterion).
      reduceOption(_ && _).getOrElse(AnyEvent)
  }
}

case class OrFilterObject(or: Seq[FilterObject]) extends FilterObject {
  def toEventQueryCriterion: EventQueryCriterion = {
    // An empty list gives NoEvent, the neutral value for OR, so an empty "or" matches nothing.
    or.map(_.toEventQueryCriterion).
      reduceOption(_ || _).getOrElse(NoEvent)
  }
}

case class NotFilterObject(not: FilterObject) extends FilterObject {
  override def toEventQueryCriterion: EventQueryCriterion = {
    // The child is converted first, then its whole criterion is negated.
    NotEventQuery(not.toEventQueryCriterion)
  }
}
