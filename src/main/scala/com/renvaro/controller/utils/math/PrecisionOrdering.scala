/*
 * Ordering that treats Doubles or Floats within the sum of their ulps as equal; otherwise it
 * defers to the given Numeric.
 */
package com.renvaro.controller.utils.math

import java.lang.Math._

class PrecisionOrdering[T](numeric : Numeric[T]) extends Ordering[T]{
      override def compare(x: T, y: T): Int = (x, y) match{
          case (i1: Double, i2 : Double) if abs(i1 - i2) <= ulp(i1) + ulp(i2)  => 0
          case (i1: Float, i2 : Float) if abs(i1 - i2) <= ulp(i1) + ulp(i2)  => 0
          case _ => numeric.compare(x,y)
      }
    }
