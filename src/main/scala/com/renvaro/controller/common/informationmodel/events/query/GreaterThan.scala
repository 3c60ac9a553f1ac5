/*
 * Comparison operator that holds when left is greater than right under a PartialOrdering, and
 * prints as ">".
 */
package com.renvaro.controller.common.informationmodel.events.query

import scala.math.PartialOrdering

case object GreaterThan extends ComparisonOperator {
  def apply[A: PartialOrdering](left: A, right: A): Boolean =
    // Incomparable or equal values give false.
    implicitly[PartialOrdering[A]].gt(left, right)
  def negate: ComparisonOperator = LessThanOrEquals
  override def toString = ">"
}
