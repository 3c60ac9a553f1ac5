package com.renvaro.controller.utils.math

import com.renvaro.controller.utils.types.ImplicitResolving

/**
 * This trait is a bundle type that holds both Numeric and Ordering for a given type A.
 * Because these typeclasses are often used together, this convenient class allows
 * to abstract over the often seen [A :Numeric: Ordering]
 */
sealed trait NumericAndOrdering[A] {
  def numeric: Numeric[A]
  def ordering: Ordering[A]

  /**
   * Import these members to bring numeric and ordering into implicit scope for A.
   */
  object Implicits {
    implicit def implicitNumeric: Numeric[A] = numeric
    implicit def implicitOrdering: Ordering[A] = ordering
  }
}

/**
 * Because the trait is sealed, the Double instance here is the only one.
 */
object NumericAndOrdering extends ImplicitResolving[NumericAndOrdering]{
  implicit object Double extends NumericAndOrdering[Double] {
    def numeric: Numeric[Double] with math.Ordering.DoubleOrdering = Numeric.DoubleIsFractional
    def ordering: Ordering[Double] with math.Ordering.DoubleOrdering = Ordering.Double
  }
}
