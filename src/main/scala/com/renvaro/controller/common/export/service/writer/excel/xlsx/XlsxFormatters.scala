/*
 * Converts Joda DateTimes to and from Excel day-serial numbers held as strings.
 */
package com.renvaro.controller.common.export.service.writer.excel.xlsx

import com.renvaro.controller.utils.formatter.Formatter
import org.joda.time.DateTime

import scala.concurrent.duration._
import scala.util.Try

object XlsxFormatters {

  implicit case object XlsxTimestampFormatter extends Formatter[DateTime] {
    val OneDayMillis: Long          = 1.day.toMillis.toLong
    val ReferenceDate: DateTime     = DateTime.parse("1900-01-01T00:00:00.000Z")
    /**
     * Sub-second milliseconds are dropped first, then days since the reference are offset by 2.0,
     * so 1900-01-01T00:00Z gives "2.0" and one day later gives "3.0".
     */
    override def toString(a: DateTime): String = ((a.getMillis - a.getMillisOfSecond - ReferenceDate.getMillis).toDouble / OneDayMillis + 2.0).toString

    /**
     * Non-numeric input yields None.
     */
    override def fromString(string: String): Option[DateTime] =
      Try(string.toDouble).toOption.map(daysSinceExcelRef =>
        new DateTime(((daysSinceExcelRef - 2.0) * OneDayMillis.toDouble + ReferenceDate.getMillis.toDouble).toLong)
      )
  }
}
