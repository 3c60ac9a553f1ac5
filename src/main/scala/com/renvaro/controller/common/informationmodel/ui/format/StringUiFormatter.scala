/*
 * Passes text through unchanged for display and checks incoming text against the string value type
 * before accepting it; normalization always throws.
 */
package com.renvaro.controller.common.informationmodel.ui.format

import java.util.Locale

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.variables.ValueType.StringValueType

case object StringUiFormatter extends UiFormatter[String] {

  def format(
      value: String,
      fractionalDigitsOpt: Option[Int],
      engineeringUnitsOpt: Option[EngineeringUnit],
      locale: Locale
  ): String = value

  def fromString(source: String, locale: Locale): String = {
    // Locale is ignored. Any source that StringValueType rejects ends the call with an
    // IllegalArgumentException carrying the raw input; otherwise the source comes back as is.
    if (!StringValueType.isValid(source)) {
      throw new IllegalArgumentException(
        s"Invalid input string for information model value: $source"
      )
    }
    source
  }

  def normalized(valueString: String): String =
    throw new UnsupportedOperationException("Normalization not supported")
}
