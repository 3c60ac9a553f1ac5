/*
 * Prints dates only, in ISO year-month-day form, in the JVM default time zone, which is read once
 * when this object is initialized.
 */
package com.renvaro.controller.common.informationmodel.ui.format

import org.joda.time.DateTimeZone
import org.joda.time.format.{DateTimeFormatter, ISODateTimeFormat}

case object UiDateFormatter extends UiDateTimeFormatter {
  override val zone: DateTimeZone                = DateTimeZone.getDefault
  override protected val dtf: DateTimeFormatter = ISODateTimeFormat.date
}
