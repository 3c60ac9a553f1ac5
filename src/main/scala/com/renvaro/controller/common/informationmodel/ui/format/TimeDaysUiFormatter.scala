/*
 * Renders a Joda Duration for display by passing it, with this instance as the text source, to
 * ValueFormatter.formatTimeDays; parsing and normalization both throw.
 */
package com.renvaro.controller.common.informationmodel.ui.format

import java.util.Locale

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import org.joda.time.Duration

trait TimeDaysUiFormatter extends UiPresentableFormatter[Duration] {
  // Any object mixing this in must also be a TimeResourceStrings, which is what lets format pass
  // self as the strings.
  self: TimeResourceStrings =>
  def format(
    value: Duration,
    fractionalDigitsOpt: Option[Int],
    engineeringUnitsOpt: Option[EngineeringUnit],
    locale: Locale
  ): String =
    // Digit count, unit and locale are ignored here.
    ValueFormatter.formatTimeDays(value, self)

  def fromString(source: String, locale: Locale): Duration =
    throw new UnsupportedOperationException("Deserialization not supported")

  def normalized(valueString: String): String =
    throw new UnsupportedOperationException("Normalization not supported")
}
