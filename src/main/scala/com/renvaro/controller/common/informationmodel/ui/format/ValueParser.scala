package com.renvaro.controller.common.informationmodel.ui.format

import org.joda.time.Duration
import com.renvaro.controller.utils.time.InfiniteDuration

/**
* methods to parse a string representing a value to the desired type
*/
object ValueParser extends ValueConverter {

  /**
   * Hours take any number of digits; minutes and seconds must be two digits from 00 to 59, e.g.
   * "123:05:09".
   */
  private val DurationWithoutUnitReg = """^\d+(:[0-5][0-9]){2}$""".r

  /**
  * Converts a [[String]] which represents a [[Value]] of Type [[Duration]], which has no unit yet, to a [[Duration]]
  *
  * @param t [[String]] which represents a [[Value]] of Type [[Duration]]
  * @return [[Duration]]
  */
  def parseDurationWithoutUnit(t: String): Duration = {
    t match {
      // An empty input counts as no time, not as an error.
      case "" => Duration.ZERO
      // Checked before the pattern, because the infinite markers would not match it.
      case x if x == ValueFormatter.infiniteHourMinute || x == ValueFormatter.infiniteHourMinuteSecond => InfiniteDuration
      case DurationWithoutUnitReg(_) => periodFormatter(1).parsePeriod(t).toStandardDuration
      case _ => throw new IllegalArgumentException(s"$t cannot be converted to Duration!")
    }
  }

}
