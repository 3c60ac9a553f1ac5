/*
 * Supplies Fractional infix operators such as division at lower implicit priority than
 * ScalaBasicOps.
 */
package com.renvaro.controller.utils.performance.numord

import scala.language.implicitConversions

trait LowerPrioScalaBasicOps {

  implicit def FractionalInfixOps[T](lhs: T)(implicit frac: Fractional[T]): Fractional[T]#FractionalOps =
    Fractional.Implicits.infixFractionalOps[T](lhs)(frac)
}
