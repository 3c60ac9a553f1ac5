/*
 * Compares values within a tolerance. EqualityPrecision uses ==, NumericPrecision allows a delta
 * for any Numeric type, and DurationPrecision allows a delta in milliseconds for Joda durations.
 * The ~= syntax picks up an implicit NumericPrecision.
 */
package com.renvaro.controller.utils.math

import org.joda.time.Duration

trait Precision[A] {
  def closeTo(x:A, y: A):Boolean
  def substantiallyDifferent(x: A, y: A):Boolean = !closeTo(x,y)
  /**
   * x and y being of type A, lt can be read as <<
   */
  def lt(x:A, y:A):Boolean

  /**
   * x and y being of type A, gt can be read as >>
   */
  def gt(x:A, y:A):Boolean
}

object EqualityPrecision extends Precision[Any] {
  def closeTo(x: Any, y: Any) = x == y
  /**
   * The ordering queries throw, so a caller holding a Precision[Any] can use only closeTo and
   * substantiallyDifferent.
   */
  def lt(x: Any, y: Any): Boolean = {
    throw new UnsupportedOperationException("lt is not supported in EqualityPrecision")
  }
  def gt(x: Any, y: Any): Boolean = {
    throw new UnsupportedOperationException("gt is not supported in EqualityPrecision")
  }
}

class NumericPrecision[A](val delta: A)(implicit numeric:Numeric[A]) extends Precision[A] {
  import numeric._

  // A negative delta throws IllegalArgumentException at construction, and a delta of zero makes
  // closeTo exact equality.
  require(delta >= numeric.zero)

  def closeTo(x:A, y: A) = {
    // The bound is inclusive: with delta 0.5, closeTo(1.0, 1.5) is true and closeTo(1.0, 1.6) is
    // false.
    numeric.abs(x - y) <= delta
  }

  def lt(x: A, y: A): Boolean = x < y
  def gt(x: A, y: A): Boolean = x > y
}

object NumericPrecision {
  def apply[A: Numeric](delta:A):NumericPrecision[A] ={
    new NumericPrecision(delta)
  }

  implicit class NumericPrecisionOps[A](private val lhs: A) extends AnyVal {
    /**
     * Needs an implicit NumericPrecision[A] in scope, such as NumericPrecision(0.01), to supply
     * the tolerance.
     */
    def ~= (rhs : A)(implicit numericPrecision:NumericPrecision[A]):Boolean = {
      numericPrecision.closeTo(lhs,rhs)
    }
  }
}

class DurationPrecision(val delta: Duration) extends Precision[Duration]{
  require(delta.getMillis >= 0)

  def closeTo(x: Duration, y: Duration) = math.abs(x.getMillis - y.getMillis) <= delta.getMillis
  def lt(x: Duration, y: Duration): Boolean = x.isShorterThan(y)
  def gt(x: Duration, y: Duration): Boolean = x.isLongerThan(y)
}

object DurationPrecision {
  def apply(delta: Duration) = new DurationPrecision(delta)
}
