/*
 * Prints and parses Joda Periods as space-separated weeks, days, hours, minutes and seconds, each
 * with a singular or plural unit word taken from the mixed-in TimeResourceStrings.
 */
package com.renvaro.controller.common.informationmodel.ui.format

import java.util.Locale

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import org.joda.time.Period
import org.joda.time.format.PeriodFormatterBuilder

abstract class ShortPeriodFormatter extends UiFormatter[Period] {
  // The self-type means this class only works once TimeResourceStrings is mixed in, since the unit
  // words used below come from there.
  this: TimeResourceStrings =>

  /**
   * A def, so a new formatter is built from the unit words on every call. With zero-rarely-last
   * printing, zero fields are left out and an all-zero period prints only its seconds field as
   * zero.
   */
  private[this] def periodFormatter =
    new PeriodFormatterBuilder()
      .printZeroRarelyLast()
      .appendWeeks().appendSuffix(s" $week", s" $weeks")
      .appendSeparator(" ")
      .printZeroRarelyLast()
      .appendDays().appendSuffix(s" $day", s" $days")
      .appendSeparator(" ")
      .printZeroRarelyLast()
      .appendHours().appendSuffix(s" $hour", s" $hours")
      .appendSeparator(" ")
      .printZeroRarelyLast()
      .appendMinutes().appendSuffix(s" $minute", s" $minutes")
      .appendSeparator(" ")
      .appendSeconds().appendSuffix(s" $second", s" $seconds")
      .appendSeparator(" ")
      .toFormatter

  override def format(value: Period, optionalFractionalDigits: Option[Int], optionalEngineeringUnits: Option[EngineeringUnit], locale: Locale): String =
    periodFormatter.print(value)

  def normalized(valueString: String): String =
    valueString

  /**
   * Parsing expects the same unit words and separators that format produces; text that does not
   * match makes Joda throw.
   */
  def fromString(source: String, locale: Locale = Locale.US): Period = periodFormatter.withLocale(locale).parsePeriod(source).toPeriod
}
