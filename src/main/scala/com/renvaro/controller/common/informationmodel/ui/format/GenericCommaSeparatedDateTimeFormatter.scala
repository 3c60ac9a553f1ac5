package com.renvaro.controller.common.informationmodel.ui.format

import org.joda.time.DateTimeZone
import org.joda.time.format.{DateTimeFormatter, DateTimeFormatterBuilder, ISODateTimeFormat}

/**
 * Date and time separated by a comma: "2024-01-31, 15:07:00", or "2024-01-31, 03:07 PM" in the 12-hour form.
 */
case class GenericCommaSeparatedDateTimeFormatter(is24Hour: () => Boolean, override val zone: DateTimeZone = DateTimeZone.getDefault) extends UiDateTimeFormatter {

  override protected def dtf: DateTimeFormatter = new DateTimeFormatterBuilder()
    .append(ISODateTimeFormat.date())
    .appendLiteral(", ")
    .append(GenericUiTimeFormatter(is24Hour, zone).timeFormatter)
    .toFormatter
}
