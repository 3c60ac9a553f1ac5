/*
 * Approximates atan2(y, x) in radians with a cubic in a ratio r, starting from π/4 when x ≥ 0 and
 * from 3π/4 otherwise.
 */
package com.renvaro.controller.utils.math

import scala.math._

object ATan2 {
  private val OneQuarterPi = Pi / 4
  private val ThreeQuarterPi = 3 * OneQuarterPi
  private val Coefficient1 = 0.1963
  private val Coefficient2 = 0.9817

  def apply(y: Double, x: Double): Double = {
    val absY = abs(y)
    val angle = if (x >= 0) {
      val r: Double = (x - absY) / (absY + x)
      Coefficient1 * pow(r ,3) - Coefficient2 * r + OneQuarterPi
    } else {
      val r: Double = (x + absY) / (absY - x)
      Coefficient1 * pow(r ,3) - Coefficient2 * r + ThreeQuarterPi
    }
    // The result is odd in y: for example, y=-1 and x=1 give r=0 and a result of -π/4.
    if (y < 0) {-angle} else {angle}
  }
}
