/*
 * Turns a millisecond count into compact unit text and parses such text back into milliseconds.
 * One period formatter, built once from the spacing flag, serves both directions, and normalized
 * leaves input unchanged.
 */
package com.renvaro.controller.common.informationmodel.ui.format

import java.util.Locale

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import org.joda.time.format.PeriodFormatterBuilder
import org.joda.time.{DateTime, Period, PeriodType}

case class PeriodFormatterWithShortUnits(withSpace: Boolean = true) extends UiFormatter[Long] {
  /**
   * There is no month field, so a span is split into years, weeks, days and time fields, and any
   * sub-second remainder is not printed.
   */
  private[this] val periodType = PeriodType.yearWeekDayTime().withMillisRemoved()
  private[this] val unitPrefix = if (withSpace) " " else ""

  /**
   * Zero fields are skipped, but if every field is zero the seconds field prints, giving "0 s".
   * With spaces, 90061000 prints as "1 d 1 h 1 min 1 s".
   */
  private[this] val periodFormatter = (new PeriodFormatterBuilder)
    .printZeroRarelyLast()
    .appendYears().appendSuffix(unitPrefix + "y")
    .appendSeparator(" ")
    .printZeroRarelyLast()
    .appendWeeks().appendSuffix(unitPrefix + "w")
    .appendSeparator(" ")
    .printZeroRarelyLast()
    .appendDays().appendSuffix(unitPrefix + "d")
    .appendSeparator(" ")
    .printZeroRarelyLast()
    .appendHours().appendSuffix(unitPrefix + "h")
    .appendSeparator(" ")
    .printZeroRarelyLast()
    .appendMinutes().appendSuffix(unitPrefix + "min")
    .appendSeparator(" ")
    .printZeroRarelyLast()
    .appendSeconds().appendSuffix(unitPrefix + "s")
    .toFormatter

  override def format(value: Long, optionalFractionalDigits: Option[Int] = None, optionalEngineeringUnits: Option[EngineeringUnit] = None, locale: Locale = Locale.US): String = {
    val period = new Period(0, value, periodType)
    periodFormatter.withLocale(locale).print(period)
  }

  override def fromString(source: String, locale: Locale = Locale.US): Long = {
    // Measuring the parsed period from instant 0 turns year and week fields into a concrete
    // millisecond length.
    periodFormatter.withLocale(locale).parsePeriod(source).toDurationFrom(new DateTime(0L)).getMillis
  }

  override def normalized(valueString: String): String = valueString
}
