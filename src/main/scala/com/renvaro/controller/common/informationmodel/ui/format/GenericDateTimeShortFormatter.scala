/*
 * Combines the ISO date and the short time pattern of GenericTimeShortFormatter, with one space
 * between them.
 */
package com.renvaro.controller.common.informationmodel.ui.format

import org.joda.time.DateTimeZone
import org.joda.time.format.{DateTimeFormatter, DateTimeFormatterBuilder, ISODateTimeFormat}

/**
 * Date and time without seconds: "2024-01-31 15:07", or "2024-01-31 03:07 PM" in the 12-hour form.
 */
case class GenericDateTimeShortFormatter(is24Hour: () => Boolean, override val zone: DateTimeZone = DateTimeZone.getDefault) extends UiDateTimeFormatter {

  /**
   * A def, so the builder runs on every access and a changed is24Hour answer takes effect on the
   * next format.
   */
  override protected def dtf: DateTimeFormatter = new DateTimeFormatterBuilder()
    .append(ISODateTimeFormat.date())
    .appendLiteral(' ')
    .append(GenericTimeShortFormatter(is24Hour, zone).timeFormatter)
    .toFormatter
}
