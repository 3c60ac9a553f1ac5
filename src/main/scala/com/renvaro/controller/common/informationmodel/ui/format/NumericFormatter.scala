package com.renvaro.controller.common.informationmodel.ui.format

import java.util.Locale

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.ui.format.ValueFormatter._

/**
 * The generic formatter works with different NumericTypes like Float, Int. It primarily normalizes the user input
 * and formats numbers for display
 */
abstract class NumericFormatter[T](convert: String => (T)) extends UiFormatter[T] {

  // matches whitespace and the hair space character
  private val charFilter = s"(?:\\s|\\$HairSpaceChar)"

  /**
   * normalizes valueString by removing whitespaces and hair spaces
   * @param valueString input from user
   * @return normalized version without whitespaces
   */
  def normalized(valueString: String): String = {
    // Removes every whitespace and hair space, anywhere in the string, e.g. "1 234.5" becomes
    // "1234.5".
    valueString.replaceAll(charFilter, "")
  }

  override def format(value: T, optionalFractionalDigits: Option[Int] = None, optionalEngineeringUnits: Option[EngineeringUnit] = None, locale: Locale = Locale.US): String = {
    formatValue(value, optionalEngineeringUnits.getOrElse(EngineeringUnit("")), limitedFractionalDigitsOpt(optionalFractionalDigits), locale)
  }

  override def fromString(source: String, locale: Locale = Locale.US): T = {
    convert(normalized(source))
  }

  override def fromStringOpt(source: String, locale: Locale = Locale.US): Option[T] = {
    // A lone minus sign yields zero rather than going through super.fromStringOpt.
    if (source == "-") {
      Some(fromString("0", locale))
    } else {
      super.fromStringOpt(source, locale)
    }
  }

  // number of fractional digits in the formatted value, ignoring trailing zeroes
  def usedFractionalDigits(value: T, fractionalDigits: Option[Int], locale: Locale = Locale.US): Option[Int] = {
    // None when no digit count is given.
    fractionalDigits.map(fracDigits => {
      // Formats with the default US locale, so the decimal separator searched for is always '.'.
      val s = format(value, fractionalDigits)
      val index = s.indexOf(".")
      if (index == -1) {
        0
      } else {
        // Example: "12.3400" has its point at index 2 and two trailing zeroes, giving 7 - 2 - 3 =
        // 2 digits.
        val trailingZeroes = s.reverse.takeWhile(_ == '0').length
        (s.length - trailingZeroes) - (index + 1)
      }
    })
  }
}
