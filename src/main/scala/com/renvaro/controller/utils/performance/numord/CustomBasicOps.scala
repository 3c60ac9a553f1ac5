/*
 * Adds infix comparison, arithmetic and division operators to any type T, each forwarding to the
 * Ordering, Numeric or Fractional instance found implicitly at the call site. The wrappers are
 * value classes, so generic code can write a + b or a < b on T, and the companion extensions let
 * Numeric[A] and the like return an instance.
 */
package com.renvaro.controller.utils.performance.numord

/**
  * Thin Numeric and Ordering Ops Classes
  *
  */
object CustomBasicOps {
  /**
   * Each operator takes its Ordering per call, so a value is compared under whichever ordering is
   * in scope there; equiv is true when that ordering ranks both sides equal, which need not mean
   * ==.
   */
  final implicit class OrderingInfixOps[T](private val lhs: T) extends AnyVal{
    def <(rhs: T)(implicit ord: Ordering[T]): Boolean = ord.lt(lhs, rhs)
    def <=(rhs: T)(implicit ord: Ordering[T]): Boolean = ord.lteq(lhs, rhs)
    def >(rhs: T)(implicit ord: Ordering[T]): Boolean = ord.gt(lhs, rhs)
    def >=(rhs: T)(implicit ord: Ordering[T]): Boolean = ord.gteq(lhs, rhs)
    def equiv(rhs: T)(implicit ord: Ordering[T]): Boolean = ord.equiv(lhs, rhs)
    def max(rhs: T)(implicit ord: Ordering[T]): T = ord.max(lhs, rhs)
    def min(rhs: T)(implicit ord: Ordering[T]): T = ord.min(lhs, rhs)
  }
  final implicit class NumericInfixOps[T](private val lhs: T) extends AnyVal {

    def +(rhs: T)(implicit num: Numeric[T]): T = num.plus(lhs, rhs)
    def -(rhs: T)(implicit num: Numeric[T]): T = num.minus(lhs, rhs)
    def *(rhs: T)(implicit num: Numeric[T]): T = num.times(lhs, rhs)
    def unary_-()(implicit num: Numeric[T]): T = num.negate(lhs)
    def abs()(implicit num: Numeric[T]): T = num.abs(lhs)
    def signum()(implicit num: Numeric[T]): Int = num.signum(lhs)

    /**
     * Unlike signum, this returns the sign as a T: for a Double of -3.5, signum gives -1 and
     * fromInt turns it into -1.0.
     */
    def sgn()(implicit num: Numeric[T]) = num.fromInt(num.signum(lhs))
    def toInt()(implicit num: Numeric[T]): Int = num.toInt(lhs)
    def toLong()(implicit num: Numeric[T]): Long = num.toLong(lhs)
    def toFloat()(implicit num: Numeric[T]): Float = num.toFloat(lhs)
    def toDouble()(implicit num: Numeric[T]): Double = num.toDouble(lhs)
    /**
     * Compares with universal == against num.zero, not through the Numeric instance.
     */
    def isZero(implicit num: Numeric[T]): Boolean = num.zero == lhs
  }

  /**
   * Kept apart from NumericInfixOps so that / resolves only for types with a Fractional instance,
   * such as Double, not Int.
   */
  final implicit class FractionalInfixOps[T](private val lhs: T) extends AnyVal {
    def /(rhs: T)(implicit frac: Fractional[T]): T = frac.div(lhs, rhs)
  }
  /**
   * Lets the expression Numeric[A] return the implicit instance in scope for A.
   */
  final implicit class NumericCompanionOps(private val n: Numeric.type) extends AnyVal {
    def apply[A](implicit f: Numeric[A]): Numeric[A] = f
  }
  final implicit class OrderingCompanionOps(private val o: Ordering.type) extends AnyVal {
    def apply[A](implicit f: Ordering[A]) = f
  }

  final implicit class FractionCompanionOps(private val f: Fractional.type) extends AnyVal {
    def apply[A](implicit f: Fractional[A]) = f
  }
}
