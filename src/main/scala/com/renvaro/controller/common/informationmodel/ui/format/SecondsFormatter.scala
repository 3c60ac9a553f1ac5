/*
 * Renders a non-negative Joda Duration as its whole-second count followed by " s" and parses such
 * text back, handing the number itself to Implicits.LongFormatter in both directions.
 */
package com.renvaro.controller.common.informationmodel.ui.format

import java.util.Locale

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.ui.format.Implicits._
import org.joda.time.Duration

object SecondsFormatter extends UiFormatter[Duration] {

  override def format(value: Duration, fractionalDigitsOpt: Option[Int], engineeringUnitsOpt: Option[EngineeringUnit], locale: Locale): String =
    value match {
      case invalid if (invalid.isShorterThan(Duration.ZERO)) =>
        throw new IllegalArgumentException(s"$value must not be negative.")
      // getStandardSeconds drops the millisecond remainder, so 1500 ms prints as the count for 1
      // followed by " s".
      case _ => s"${Implicits.LongFormatter.format(value.getStandardSeconds)} s"
    }

  override def fromString(source: String, locale: Locale): Duration =
    source.split(" ").headOption match {
      // Only the token before the first space is read, so "42 s" and "42" both yield 42 seconds;
      // any minus sign in that token is rejected, mirroring format's ban on negatives.
      case Some(string) if (!string.contains("-")) => Duration.standardSeconds(Implicits.LongFormatter.fromString(string))
      case _ => throw new IllegalArgumentException(s"$source is not valid format.")
    }

  override def normalized(valueString: String): String =
    valueString
}
