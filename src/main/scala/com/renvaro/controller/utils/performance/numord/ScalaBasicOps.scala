/*
 * Wraps values that have an Ordering or Numeric instance in infix operators; being in the object,
 * these outrank the inherited Fractional conversion when both fit.
 */
package com.renvaro.controller.utils.performance.numord

import scala.language.implicitConversions

object ScalaBasicOps extends LowerPrioScalaBasicOps {

  implicit def OrderingInfixOps[T](lhs: T)(implicit ord: Ordering[T]): Ordering[T]#Ops =
    Ordering.Implicits.infixOrderingOps[T](lhs)(ord)

  implicit def NumericInfixOps[T](lhs: T)(implicit num: Numeric[T]): Numeric[T]#Ops =
    Numeric.Implicits.infixNumericOps[T](lhs)(num)
}
