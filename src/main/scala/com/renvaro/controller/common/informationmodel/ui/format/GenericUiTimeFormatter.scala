/*
 * Formats a time of day for the UI, choosing on each use via is24Hour between ISO
 * hour:minute:second and a 12-hour clock with a half-day marker.
 */
package com.renvaro.controller.common.informationmodel.ui.format

import org.joda.time.DateTimeZone
import org.joda.time.format.{DateTimeFormatter, DateTimeFormatterBuilder, ISODateTimeFormat}

case class GenericUiTimeFormatter(is24Hour: () => Boolean, override val zone: DateTimeZone = DateTimeZone.getDefault) extends UiDateTimeFormatter {

  override protected def dtf: DateTimeFormatter = timeFormatter

  /**
   * The 12-hour form drops seconds and pads the hour, so 14:05:09 prints as 02:05 followed by the
   * half-day text.
   */
  private[format] def timeFormatter: DateTimeFormatter = if (is24Hour()) ISODateTimeFormat.hourMinuteSecond()
  else new DateTimeFormatterBuilder()
    .appendClockhourOfHalfday(2)
    .appendLiteral(':')
    .appendMinuteOfHour(2)
    .appendLiteral(' ')
    .appendHalfdayOfDayText()
    .toFormatter
}
