/*
 * Comparison operators that test two values of any type with an implicit PartialOrdering, each
 * able to return its logical opposite through negate and to print as its symbol.
 */
package com.renvaro.controller.common.informationmodel.events.query

import scala.math.Ordering.Implicits._

trait ComparisonOperator {
  def apply[A: PartialOrdering](left: A, right: A): Boolean
  def negate: ComparisonOperator
}

case object Equals extends ComparisonOperator {
  override def apply[A: PartialOrdering](left: A, right: A): Boolean = implicitly[PartialOrdering[A]].equiv(left, right)
  override def negate: ComparisonOperator = NotEquals
  override def toString(): String = "=="
}

case object LessThanOrEquals extends ComparisonOperator {
  override def apply[A: PartialOrdering](left: A, right: A): Boolean = implicitly[PartialOrdering[A]].lteq(left, right)
  /**
   * Negation flips a non-strict bound into the strict opposite bound, since not (a <= b) means a >
   * b.
   */
  override def negate: ComparisonOperator = GreaterThan
  override def toString(): String = "<="
}

case object GreaterThanOrEquals extends ComparisonOperator {
  override def apply[A: PartialOrdering](left: A, right: A): Boolean = implicitly[PartialOrdering[A]].gteq(left, right)
  override def negate: ComparisonOperator = LessThan
  override def toString(): String = ">="
}

case object NotEquals extends ComparisonOperator {
  /**
   * This is the exact complement of Equals, so any pair that equiv rejects, including values the
   * ordering cannot compare, counts as not equal.
   */
  override def apply[A: PartialOrdering](left: A, right: A): Boolean = !implicitly[PartialOrdering[A]].equiv(left, right)
  override def negate: ComparisonOperator = Equals
  override def toString(): String = "!="
}
