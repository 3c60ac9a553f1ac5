/*
 * Turns values into display strings, with optional fractional digits, engineering unit and locale,
 * which defaults to US.
 */
package com.renvaro.controller.common.informationmodel.ui.format

import java.util.Locale

import com.renvaro.controller.common.informationmodel.EngineeringUnit

trait UiPresentableFormatter[Input] {
  def format(
      value: Input,
      fractionalDigitsOpt: Option[Int] = None,
      engineeringUnitsOpt: Option[EngineeringUnit] = None,
      locale: Locale = Locale.US
  ): String

  def normalized(valueString: String): String

  /**
   * Clamps negative digit counts to zero, so Some(-2) becomes Some(0) and None stays None.
   */
  protected def limitedFractionalDigitsOpt(fractionalDigitsOpt: Option[Int]): Option[Int] =
    fractionalDigitsOpt.map(x => x.max(0))
}
