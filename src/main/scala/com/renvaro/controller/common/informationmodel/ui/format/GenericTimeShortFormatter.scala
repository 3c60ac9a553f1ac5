/*
 * Picks the short time pattern on each call: the ISO hour-minute pattern when is24Hour answers
 * true, otherwise the 12-hour pattern of GenericUiTimeFormatter.
 */
package com.renvaro.controller.common.informationmodel.ui.format

import org.joda.time.DateTimeZone
import org.joda.time.format.{DateTimeFormatter, DateTimeFormatterBuilder, ISODateTimeFormat}

/**
 * Time without seconds: "15:07", or "03:07 PM" in the 12-hour form.
 */
case class GenericTimeShortFormatter(is24Hour: () => Boolean, override val zone: DateTimeZone = DateTimeZone.getDefault) extends UiDateTimeFormatter {

  /**
   * GenericDateTimeShortFormatter also reuses this for its time part.
   */
  private[format] def timeFormatter: DateTimeFormatter = if (is24Hour()) ISODateTimeFormat.hourMinute()
  else GenericUiTimeFormatter(is24Hour, zone).timeFormatter

  override protected def dtf: DateTimeFormatter = timeFormatter
}
