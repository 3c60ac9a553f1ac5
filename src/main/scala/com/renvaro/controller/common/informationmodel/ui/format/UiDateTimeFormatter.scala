/*
 * Base for printing Joda DateTime values, where subclasses choose the printer and the time zone.
 * format applies the requested locale and that zone before printing; normalization returns text
 * unchanged.
 */
package com.renvaro.controller.common.informationmodel.ui.format

import java.util.Locale

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import org.joda.time.{DateTime, DateTimeZone}
import org.joda.time.format.DateTimeFormatter

abstract class UiDateTimeFormatter extends UiPresentableFormatter[DateTime] {
  def zone: DateTimeZone
  protected def dtf: DateTimeFormatter

  def format(
    value: DateTime,
    optionalFractionalDigits: Option[Int] = None,
    optionalEngineeringUnits: Option[EngineeringUnit] = None,
    locale: Locale = Locale.US
  ): String =
    // Joda formatters are immutable, so withLocale and withZone build new ones and leave dtf
    // shared and untouched. For example, a value at UTC midnight, printed in a zone west of UTC,
    // shows the previous date.
    dtf.withLocale(locale).withZone(zone).print(value)

  def normalized(valueString: String): String = valueString
}
