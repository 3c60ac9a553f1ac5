package com.renvaro.controller.utils.math

import math._
import collection.SortedSet

object Rounding
{

  def floorAndIncrement(value: Double, delta: Double, min: Double, max: Double) : Double = {
    require(max >= min)
    require((max - min) > abs(delta)) // We need some space to move in...
    val result = floorAndIncrement(value, delta)

    if(result <= min) {
      min
    }else if(result >= max) {
      max
    }else {
      result
    }
  }

  /**
   * Steps value by delta along multiples of |delta|. With a negative delta, an off-grid value only
   * floors: 2.3 with -0.5 gives 2.0 and 2.0 gives 1.5, while 2.3 with 0.5 gives 2.5.
   */
  def floorAndIncrement(value: Double, delta: Double) : Double = {

    val rounded = floorToMultipleOf(value, delta)
    val diff = abs(rounded - value)
    if( diff > ulp(rounded) + ulp(value) &&
      (signum(delta) == -1)
      ) {
      rounded
    }else {
      rounded + delta
    }
  }

  def floorToMultipleOf(value: Double, multipleOf: Double, min: Double, max: Double): Double = {
    require(max >= min)
    require((max - min) > abs(multipleOf)) // We need some space to move in...

    if( value <= min) {
      min
    }else if (value >= max) {
      max
    }else {
      val resValue = floorToMultipleOf(value, multipleOf)

      if ( resValue < min) {
        min
      }else if (resValue > max) {
        max
      }else {
        resValue
      }
    }
  }

  def floorToMultipleOf( value : Double, multipleOf: Double)  = {

    // one ulp is added so that values just below a multiple still floor onto it
    if(multipleOf != 0) {
      // The sign of multipleOf is ignored, so -0.5 and 0.5 floor alike.
      Math.floor((value + math.ulp(value)) / math.abs(multipleOf)) * math.abs(multipleOf)
    }else {
      Math.floor(value)
    }
  }

  /**
   *  Rounds the given double to the next matching step and increments by the given delta.
   *
   *  If the rounded delta and the value are too close to each other, then only delta is added.
   * @param min
   * @return
   */
  def roundAndIncrement(value: Double, delta: Double, min: Double, max: Double) : Double = {
    require(max >= min)
    require((max - min) > abs(delta)) // We need some space to move in...
    val result = roundAndIncrement(value, delta)

    if(result <= min) {
      min
    }else if(result >= max) {
      max
    }else {
      result
    }
  }

  def roundAndIncrement(value: Double, delta: Double) : Double = {

    // Rounding already counts as the step when it moved value toward delta's sign. 2.3 with 0.5
    // rounds to 2.5 and stays, while 2.1 rounds down to 2.0, so 2.5 is returned.
    val rounded = roundToMultipleOf(value, delta)
    val diff = abs(rounded - value)
    if( diff > ulp(rounded) + ulp(value) &&
      (signum(delta) == signum(rounded - value))
      ) {
      rounded
    }else {
      rounded + delta
    }
  }


  def roundToMultipleOf(value: Double, multipleOf: Double, min: Double, max: Double): Double = {
    require(max >= min)
    require((max - min) > abs(multipleOf)) // We need some space to move in...

    if( value <= min) {
      min
    }else if (value >= max) {
      max
    }else {
      val resValue = roundToMultipleOf(value, multipleOf)

      if ( resValue < min) {
        min
      }else if (resValue > max) {
        max
      }else {
        resValue
      }
    }
  }

  def roundToMultipleOf( value : Double, multipleOf: Double)  = {

    if(multipleOf != 0) {
      // Math.round rounds halves upward: 1.25 over 0.5 is 2.5, giving 3 * 0.5 = 1.5.
      Math.round(value / multipleOf) * multipleOf
    }else {
      Math.round(value)
    }
  }

  // shifts the value into [1, 10), takes the first human factor not below it and shifts back
  def ceilToSignificant(value: Double, humanFactors : SortedSet[Double] = HumanCeilFactorsDefault) = {
    // For example, 3200 gives characteristic 3, shifted 3.2, factor 5.0 and result 5000, while
    // 0.012 gives shifted 1.2 and 0.015.
    val characteristic = Math.floor(Math.log10(Math.abs(value)))
    val magnitude = Math.pow(10, - characteristic)

    val shifted = value * magnitude
    val ceil = humanFactors.find( shifted <= _ ).getOrElse( {Math.ceil(shifted)} )
    if (value == 0) 0.0 else ceil / magnitude
  }

  val HumanCeilFactorsDefault = SortedSet( 1.0, 1.5, 2.0, 2.5, 5.0, 7.0, 10.0)
  /**
   * Returns smallest ceil such that ceil >= value and ceil has at most fractionalDigits fractionalDigits.
   * <code>
   *   val tenth = 1/Math.pow(10,9)-1/Math.pow(10,10)
   *   ceilTo(tenth, 9) should equal( (1/Math.pow(10,9)) +- 1/Math.pow(10,10) )
   *   ceilTo(tenth, 8) should equal( (1/Math.pow(10,8)) +- 1/Math.pow(10,10) )
   * </code>
   * @param value
   * @param fractionalDigits
   * @return
   */
  def ceilTo( value: Double, fractionalDigits: Int = 0): Double =
  {
    require(fractionalDigits >= 0, "Given fractional digits " + fractionalDigits + " isn't positive!")

    val ceil =
      if (fractionalDigits == 0) {
        Math.ceil(value)
      } else {
        val fractionalMagnitude = Math.pow(10, fractionalDigits)
        val shifted = value * fractionalMagnitude
        // One ulp is taken off so a product landing just above a whole number, such as 1.23 * 100
        // just over 123, still ceils to 1.23.
        Math.ceil(shifted - Math.ulp(shifted)) / (fractionalMagnitude)
      }
      ceil
  }
}
