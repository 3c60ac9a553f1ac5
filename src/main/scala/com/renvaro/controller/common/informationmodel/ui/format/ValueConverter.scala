/*
 * Gives value conversions shared millisecond and character constants. It also supplies Joda-Time
 * period formatters that print hours:minutes:seconds, and caches them by minimum hour digits.
 */
package com.renvaro.controller.common.informationmodel.ui.format

import org.joda.time.format.PeriodFormatter
import org.joda.time.format.PeriodFormatterBuilder

trait ValueConverter {

  protected[this] val OneHourInMillis = 1000L * 60 * 60

  protected[this] val OneMinuteInMillis = 1000L * 60

  protected[this] val smallChars: Set[Char] = Set('°', '`', '"', '^', '~')

  val HairSpaceChar = '\u200A'

  val Subscript2Char = '\u2082'

  protected[this] def createPeriodFormatter(minHourDigits: Int = 1): PeriodFormatter = {
    require(minHourDigits > 0, "Min hour digits must be above or equal to 1.")

    // Zero fields are always printed, and minutes and seconds are padded to two digits; with
    // minHourDigits 2, 1h 5m 3s prints as 01:05:03.
    new PeriodFormatterBuilder()
      .printZeroAlways()
      .minimumPrintedDigits(minHourDigits)
      .appendHours()
      .minimumPrintedDigits(2)
      .appendSeparator(":")
      .appendMinutes()
      .appendSeparator(":")
      .appendSeconds()
      .toFormatter()
  }

  // Lazily built formatters; index i holds the one with i + 1 minimum hour digits.
  private[this] val periodFormatters: Stream[PeriodFormatter] = Stream.from(1).map(createPeriodFormatter(_))

  /**
   * Returns the formatter at index minHourDigits - 1. The Stream memoizes each formatter it
   * builds, so repeated calls reuse the same instance. Values outside 1 to 18 throw
   * IllegalArgumentException.
   */
  protected[this] def periodFormatter(minHourDigits: Int): PeriodFormatter = {
    require(minHourDigits > 0, "Min hour digits must be above or equal to 1.")
    require(minHourDigits <= 18, "Min hour digits must be equal or less then 18.")

    periodFormatters(minHourDigits - 1)
  }
}
