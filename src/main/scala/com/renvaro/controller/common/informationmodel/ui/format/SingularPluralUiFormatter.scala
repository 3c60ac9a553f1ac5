/*
 * Formats a non-negative count followed by one of two fixed words, and supports neither parsing
 * nor normalization.
 */
package com.renvaro.controller.common.informationmodel.ui.format

import java.util.Locale

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.ui.format.Implicits._

case class SingularPluralUiFormatter(singular: String, plural: String) extends UiPresentableFormatter[Long] {
  def format(value: Long, fractionalDigitsOpt: Option[Int], engineeringUnitsOpt: Option[EngineeringUnit],
    locale: Locale): String = {
    // Negative counts fail with IllegalArgumentException.
    require(value >= 0L, "value must be >= 0")
    value match {
      // Only exactly 1 takes the singular word; with ("item", "items"), 0 gives "0 items" and 1
      // gives "1 item".
      case singleton if (1L == singleton) => s"1 $singular"
      case count => s"$count $plural"
    }
  }

  def fromString(source: String, locale: Locale): Long =
    throw new UnsupportedOperationException("Deserialization not supported")

  def normalized(valueString: String): String =
    throw new UnsupportedOperationException("Normalization not supported")
}
