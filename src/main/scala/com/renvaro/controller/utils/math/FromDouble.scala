package com.renvaro.controller.utils.math

import com.renvaro.controller.utils.types.ImplicitResolving

/**
 * This Trait allows to convert a Double value to a T.
 */
trait FromDouble[T] {
  def apply(d: Double): T
}

object FromDouble extends ImplicitResolving[FromDouble] {
  /**
   * Wraps any function as an instance.
   */
  def apply[T](f: Double => T) = new FromDouble[T] {
    def apply(d: Double) = f(d)
  }

  implicit val DoubleFromDouble: FromDouble[Double] = apply(d => d)
  /**
   * Narrowing to Float loses precision, and out-of-range values become infinity.
   */
  implicit val FloatFromDouble: FromDouble[Float]  = apply(_.toFloat)
}
