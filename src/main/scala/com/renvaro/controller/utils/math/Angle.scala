/*
 * Works with degree angles on a 360-degree circle and normalises them to positive values. The
 * left/right sector tests rotate both operands by 180 degrees when a sector would cross 0, so
 * plain interval checks still hold.
 */
package com.renvaro.controller.utils.math

import scala.annotation.elidable

object Angle {
  val FullCircle = 360.0

  /**
   * A positive input comes back unchanged, even when it is above 360; any other input wraps
   * upward, so -90 gives 270 and 0 gives 360.
   */
  def greaterThanZeroAngle(angle: Double): Double = {
    if (angle > 0) {
      angle
    } else {
       (angle % FullCircle) + FullCircle
    }
  }

  def shiftToOppositeSemiCircle(angle: Double): Double = {
    greaterThanZeroAngle((angle + FullCircle / 2) % FullCircle)
  }

  /**
   * True when reference lies within thresholdOffset of the 0/360 seam; for example, 5 with an
   * offset of 10.
   */
  private[this] def needsShifting(reference: Double, thresholdOffset: Double) = {
    val greaterZeroReference = greaterThanZeroAngle(reference)
    // is negative
    greaterZeroReference > (FullCircle - thresholdOffset)  ||
    // is too close to 0
    greaterZeroReference < thresholdOffset
  }

  /**
   * Angle must be contained in a circle i.e. between 0.0 included and Angle.FullCircle excluded.
   */
  @inline @elidable(2000)
  private[this] def assertInCircle(value: Double) {
  }

  /**
   * Reference is supposed to be in a circle. See assertInCircle(Double.)
   */
  def isLeftOf(angle: Double, reference: Double, threshold: Double): Boolean = {

    // Tests whether angle is in [reference-threshold, reference). For example, reference 5,
    // threshold 10 and angle 358 shift to 175 ≤ 178 < 185, so the result is true.
    if(needsShifting(reference, threshold)) {
      val shiftedAngle = shiftToOppositeSemiCircle(angle)
      shiftToOppositeSemiCircle(reference - threshold) <= shiftedAngle &&
      shiftedAngle < shiftToOppositeSemiCircle(reference)
    } else {
      reference - threshold <= angle && angle < reference
    }
  }

  /**
   * Reference is supposed to be in a circle.
   */
  def isRightOf(angle: Double, reference: Double, threshold: Double): Boolean = {
    // Mirrors isLeftOf, but over the interval (reference, reference+threshold].
    if(needsShifting(reference, threshold)) {
      val shiftedAngle = shiftToOppositeSemiCircle(angle)
      shiftToOppositeSemiCircle(reference) < greaterThanZeroAngle(shiftedAngle) &&
        greaterThanZeroAngle(shiftedAngle) <= greaterThanZeroAngle(shiftToOppositeSemiCircle(reference + threshold))
    } else {
      reference < angle && angle <= reference + threshold
    }
  }

  private[this] val epsilon = 0.0001
  def isEquivalentAngle(angle: Double, comparedAngle: Double) = {
    // Both sides are normalised and wrapped modulo 360, so -90 and 270 count as equivalent within
    // epsilon.
    math.abs((greaterThanZeroAngle(angle) % FullCircle) -
             (greaterThanZeroAngle(comparedAngle) % FullCircle)) < epsilon
  }
}
