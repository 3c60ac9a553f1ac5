package com.renvaro.controller.common.informationmodel.ui.format

import java.math.RoundingMode
import java.text.{DecimalFormat, DecimalFormatSymbols}
import java.util.Locale

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.utils.time._
import org.joda.time.Duration

import scala.util.Try

/**
 * methods to format a value for display; the counterpart of [[ValueParser]]
 */
object ValueFormatter extends ValueConverter {

  /** shown for an infinite duration in the "h:mm" form */
  val infiniteHourMinute = "--:--"
  /** shown for an infinite duration in the "h:mm:ss" form */
  val infiniteHourMinuteSecond = "--:--:--"

  /**
   * Formats a number without grouping, with exactly `fractionalDigits` digits after the separator of the
   * locale (rounded half up) or, if None, with as many as the value has. A non-empty unit follows after a
   * space, or after a hair space if it starts with a small character such as '°'.
   */
  def formatValue[T](value: T, eu: EngineeringUnit = EngineeringUnit(""), fractionalDigits: Option[Int] = None, locale: Locale = Locale.US): String = {
    val number = value match {
      case d: Double if d.isNaN || d.isInfinity => d.toString
      case f: Float if f.isNaN || f.isInfinity => f.toString
      case d: Double => formatDecimal(BigDecimal(d), fractionalDigits, locale)
      case f: Float => formatDecimal(BigDecimal(f.toString), fractionalDigits, locale)
      case b: Byte => formatDecimal(BigDecimal(b.toInt), fractionalDigits, locale)
      case s: Short => formatDecimal(BigDecimal(s.toInt), fractionalDigits, locale)
      case i: Int => formatDecimal(BigDecimal(i), fractionalDigits, locale)
      case l: Long => formatDecimal(BigDecimal(l), fractionalDigits, locale)
      case b: BigDecimal => formatDecimal(b, fractionalDigits, locale)
      case other => Try(BigDecimal(other.toString)).toOption.fold(other.toString)(formatDecimal(_, fractionalDigits, locale))
    }
    withUnit(number, eu.eu)
  }

  def formatDouble(value: Double, fractionalDigits: Option[Int], locale: Locale = Locale.US): String =
    formatValue(value, fractionalDigits = fractionalDigits, locale = locale)

  private[this] def formatDecimal(value: BigDecimal, fractionalDigits: Option[Int], locale: Locale): String = {
    val format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(locale))
    format.setGroupingUsed(false)
    format.setRoundingMode(RoundingMode.HALF_UP)
    format.setMinimumFractionDigits(fractionalDigits.getOrElse(0))
    format.setMaximumFractionDigits(fractionalDigits.getOrElse(340))
    format.format(value.bigDecimal)
  }

  private[this] def withUnit(number: String, eu: String): String =
    if (eu.isEmpty) number
    else if (smallChars(eu.head)) s"$number$HairSpaceChar$eu"
    else s"$number $eu"

  /**
   * "h:mm:ss", or "h:mm" if the scale is at least a minute; the last field is rounded.
   */
  def formatDurationWithoutUnit(value: Duration, optionalScale: Option[Duration] = None, optionalFractionalDigits: Option[Int] = None): String = {
    val minutesOnly = optionalScale.exists(_.getMillis >= OneMinuteInMillis)
    if (value.isInfinite) {
      if (minutesOnly) infiniteHourMinute else infiniteHourMinuteSecond
    } else if (minutesOnly) {
      val minutes = Math.round(value.getMillis.toDouble / OneMinuteInMillis)
      f"${minutes / 60}%d:${minutes % 60}%02d"
    } else {
      val seconds = Math.round(value.getMillis / 1000.0)
      f"${seconds / 3600}%d:${seconds / 60 % 60}%02d:${seconds % 60}%02d"
    }
  }

  /** formatDurationWithoutUnit followed by the unit h */
  def formatDurationWithUnit(value: Duration, optionalScale: Option[Duration] = None, optionalFractionalDigits: Option[Int] = None): String =
    formatDurationWithoutUnit(value, optionalScale, optionalFractionalDigits) + " " + DefaultTimeResourceStrings.h

  /** whole minutes, e.g. "90 min" */
  def formatMinutes(value: Duration): String = s"${value.getStandardMinutes} min"

  /** whole weeks and days, leaving out a zero week count, e.g. "1 week 2 days" or "0 days" */
  def formatDaysWeeks(value: Duration, resources: TimeResourceStrings = DefaultTimeResourceStrings): String = {
    val weeks = value.getStandardDays / 7
    val days = value.getStandardDays % 7
    val dayPart = s"$days ${if (days == 1) resources.day else resources.days}"
    if (weeks > 0) s"$weeks ${if (weeks == 1) resources.week else resources.weeks} $dayPart" else dayPart
  }

  /** whole days followed by the rest as "h:mm" with unit, leaving out a zero day count, e.g. "2 days 3:04 h" */
  def formatTimeDays(value: Duration, resources: TimeResourceStrings = DefaultTimeResourceStrings): String = {
    val days = value.getStandardDays
    val minutes = value.getStandardMinutes - days * 24 * 60
    val time = f"${minutes / 60}%d:${minutes % 60}%02d ${resources.h}"
    if (days > 0) s"$days ${if (days == 1) resources.day else resources.days} $time" else time
  }
}
