/*
 * Comparison operator that holds when left is less than right under a PartialOrdering, and prints
 * as "<".
 */
package com.renvaro.controller.common.informationmodel.events.query

import scala.math.PartialOrdering

case object LessThan extends ComparisonOperator {
  def apply[A: PartialOrdering](left: A, right: A): Boolean =
    // Incomparable or equal values give false.
    implicitly[PartialOrdering[A]].lt(left, right)
  def negate: ComparisonOperator = GreaterThanOrEquals
  override def toString = "<"
}
