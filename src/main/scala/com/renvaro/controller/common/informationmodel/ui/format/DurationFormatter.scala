package com.renvaro.controller.common.informationmodel.ui.format

import java.util.Locale

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.utils.time._
import org.joda.time.Duration

import scala.math.Ordering.Implicits._

case class DurationFormatter(scaleOpt: Option[Duration] = None) extends UiFormatter[Duration] {
  def format(value: Duration, optionalFractionalDigits: Option[Int] = None, optionalEngineeringUnits: Option[EngineeringUnit] = None, locale: Locale = Locale.US): String = {
    val digitsOpt = limitedFractionalDigitsOpt(optionalFractionalDigits)
    optionalEngineeringUnits match {
      case Some(_) ⇒ ValueFormatter.formatDurationWithUnit(value, optionalScale = scaleOpt, optionalFractionalDigits = digitsOpt)
      case None ⇒ ValueFormatter.formatDurationWithoutUnit(value, optionalScale = scaleOpt, optionalFractionalDigits = digitsOpt)
    }
  }

  /**
    * converts a duration into a string like "1d 2h 3min 4sec", leaving out fields that are zero
    */
  def formatToDaysHoursMinutesSeconds(duration: Duration, days: String = "d", hours: String = "h", minutes: String = "min", seconds: String = "sec"): String = {
    case class Field(field: Long, formatter: String) {
      /**
       * Zero fields yield "", so a zero duration formats as an empty string.
       */
      val string: String = if (field > 0) formatter.format(field) else ""
    }
    val d = Field(duration.getStandardDays, s"%d$days ")
    // Each field keeps only the remainder below the next unit: 90061 seconds give "1d 1h 1min
    // 1sec".
    val h = Field(duration.getStandardHours % 24, s"%d$hours ")
    val m = Field(duration.getStandardMinutes % 60, s"%d$minutes ")
    val s = Field(duration.getStandardSeconds % 60, s"%d$seconds")
    (d.string + h.string + m.string + s.string).trim
  }

  def fromString(source: String, locale: Locale = Locale.US): Duration = ValueParser.parseDurationWithoutUnit(normalized(source))

  /**
    * parses the input without normalizing it, None if a part is not a number
    */
  override def fromStringOpt(source: String, locale: Locale = Locale.US): Option[Duration] = {
    try {
      val (hours, minutes, seconds) = splitIntoParts(source)
      Some(Duration.standardHours(hours) plus Duration.standardMinutes(minutes) plus Duration.standardSeconds(seconds))
    } catch {
      case e: NumberFormatException ⇒ None
    }
  }

  def normalized(source: String): String = source match {
    case ValueFormatter.infiniteHourMinute | ValueFormatter.infiniteHourMinuteSecond ⇒ ValueFormatter.infiniteHourMinuteSecond
    case normal ⇒ normalizedFinite(normal)
  }

  // splits parts longer than two digits, pads to two digits and fills missing parts to "h:mm:ss"
  private[this] def normalizedFinite(source: String): String = {
    val parts: Array[String] = source.split(':')
    val splitByColons: Seq[String] = {
      // String.split drops trailing empty parts, so "1:" yields one part; a single "00" is then
      // appended as the missing last part.
      val padded: Array[String] = if (parts.size == source.count(_ == ':') + 1) parts else parts :+ "00"
      padded.toSeq.flatMap { string ⇒
        // Only one split per part: "130" becomes "1", "30"; "12345" becomes "123", "45".
        if (string.length > 2) Seq(string.dropRight(2), string.takeRight(2)) else Seq(string)
      }
    }
    val mergedHours = {
      if (splitByColons.size > 2) {
        def withPadding(in: Seq[String]): Seq[String] = in.map(string ⇒ "0" * (2 - string.length) + string)
        // Everything before the last two parts is joined into the hours: "1:2:3" → "1", "02",
        // "03".
        splitByColons.dropRight(2).mkString +: withPadding(splitByColons.takeRight(2))
      } else {
        def withPadding(in: Seq[String]): Seq[String] = in.map(string ⇒ "0" * (2 - string.length) + string)
        withPadding(splitByColons)
      }
    }

    val normalized = mergedHours.size match {
      case 0 ⇒ Seq("0", "00", "00")
      case 1 ⇒ {
        // With a scale of at least a minute a lone number is minutes ("5" → "0:05:00"), otherwise
        // seconds ("5" → "0:00:05").
        if (scaleOpt.exists(_.getStandardSeconds >= 60)) Seq("0") ++ mergedHours ++ Seq("00")
        else Seq("0", "00") ++ mergedHours
      }
      case 2 ⇒ {
        if (scaleOpt.exists(_.getStandardSeconds >= 60)) mergedHours ++ Seq("00")
        else Seq("0") ++ mergedHours
      }
      case _ ⇒ mergedHours
    }

    normalized.mkString(":")
  }

  // returns (hours, minutes, seconds); two parts are read as hours and minutes when the scale is at least one minute
  def splitIntoParts(source: String): (Int, Int, Int) = {
    // An empty inner part such as in "1::2" throws NumberFormatException.
    val parts: Array[Int] = source.split(':').map(_.toInt)
    val durationParts: Seq[Int] = {
      // a trailing colon adds an empty part
      if (parts.size == source.count(_ == ':') + 1) parts.toSeq else parts.toSeq :+ 0
    }
    durationParts match {
      // A missing scale counts as below a minute here, as in normalizedFinite.
      case Seq(hours, minutes) if scaleOpt.exists(_ >= Duration.standardMinutes(1)) ⇒ (hours, minutes, 0)
      case Seq(minutes, seconds) ⇒ (0, minutes, seconds)
      case Seq(hours, minutes, seconds) ⇒ (hours, minutes, seconds)
      // A single part or more than three parts yields a zero duration.
      case _ ⇒ (0, 0, 0)
    }
  }

}
