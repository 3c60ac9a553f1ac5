package com.renvaro.controller.common.informationmodel

import com.renvaro.controller.utils.constraint.{ValueRange, NaNAcceptingValueRange}

/**
 * Bundles information about a variable value.
 *
 * @param eu                 engineering unit of the variable value
 * @param range              possible range of the variable value
 * @param fractionalDigits   amount of significant fractional digits
 * @param delta              possible deltas to the variables value
 * @tparam T type of the variable value
 */
case class ValueConfig[T](eu: EngineeringUnit, range: ValueRange[T], fractionalDigits: Int, delta: Option[Seq[T]] = None)

/**
 * Companion object for [[ValueConfig]] containing some default and unknown values.
 */
object ValueConfig {

  /**
   * Not set engineering unit.
   */
  val UnknownEU = EngineeringUnit("")

  /**
   * Not set delta.
   */
  val UnknownDelta: Option[Seq[Nothing]] = None

  /**
   * Not known fractioanl digits.
   */
  val UnknownFractionalDigits = 0

  /**
   * Not set range.
   *
   * @param zero zero value of the variable value type
   * @tparam T type of the variable value
   * @return range
   */
  def unknownRange[T: Ordering](zero: T) = new NaNAcceptingValueRange[T](zero, zero)

  /**
   * Unknown value config.
   *
   * @param zero zero zero value of the variable value type
   * @tparam T type of the variable value
   * @return unknown value config
   */
  def unknown[T: Ordering](zero: T) = new ValueConfig[T](eu = UnknownEU,
                                                         range = ValueConfig.unknownRange[T](zero),
                                                         fractionalDigits = UnknownFractionalDigits,
                                                         delta = UnknownDelta)
}
