/*
 * Wraps one Joda-Time pattern in a formatter that prints and parses DateTimes and refuses
 * normalization.
 */
package com.renvaro.controller.common.informationmodel.ui.format

import java.util.Locale

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.ui.format.Implicits._
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * Formats and parses date times with a Joda-Time pattern.
 */
case class SimpleDateFormatUiFormatter(pattern: String) extends UiPresentableFormatter[DateTime] {
  /**
   * Built once per instance, so a malformed pattern fails when the case class is created rather
   * than on first use.
   */
  private[this] val internalFormatter = DateTimeFormat forPattern pattern

  /**
   * The locale argument is ignored here and in fromString; the Joda formatter keeps its own
   * default.
   */
  def format(value: DateTime, fractionalDigitsOpt: Option[Int], engineeringUnitsOpt: Option[EngineeringUnit],
    locale: Locale): String =
    internalFormatter print value

  def fromString(source: String, locale: Locale): DateTime =
    internalFormatter parseDateTime source

  def normalized(valueString: String): String =
    throw new UnsupportedOperationException("Normalization not supported")
}

object SimpleDateFormatUiFormatter {
  /**
   * Shared instance for year-month-day text.
   */
  val `YYYY-MM-DD` = new SimpleDateFormatUiFormatter("yyyy-MM-dd")
}
