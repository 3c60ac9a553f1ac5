/*
 * Checks the number and duration formatters both ways: formatting with digits, units and locale,
 * and parsing back, including odd inputs and the infinite duration.
 */
package com.renvaro.controller.common.informationmodel.ui.format

import java.util.Locale

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.utils.time.InfiniteDuration
import org.joda.time.Duration
import org.junit.Assert._
import org.junit.Test

class ValueFormatterTest {
  import Implicits.{DoubleFormatter, IntFormatter}

  @Test
  def formatsAndParsesNumbers(): Unit = {
    // With two digits 1234.5678 rounds to 1234.57. Without a locale the unit follows a hair space,
    // while the German locale uses a decimal comma and a plain space.
    assertEquals("1234.57\u200A°C", DoubleFormatter.format(1234.5678, Some(2), Some(EngineeringUnit("°C"))))
    assertEquals("1234,50 rpm", DoubleFormatter.format(1234.5, Some(2), Some(EngineeringUnit("rpm")), Locale.GERMANY))
    assertEquals("0.1", DoubleFormatter.format(0.1))
    assertEquals("-7", IntFormatter.format(-7))

    // Parsing ignores surrounding and grouping spaces and the hair space. A lone minus reads as
    // 0.0, and two decimal points give None.
    assertEquals(1234.5, DoubleFormatter.fromString(" 1 234.5\u200A"), 0.0)
    assertEquals(Some(0.0), DoubleFormatter.fromStringOpt("-"))
    assertEquals(None, DoubleFormatter.fromStringOpt("1.2.3"))
    assertEquals(Some(2), DoubleFormatter.usedFractionalDigits(12.34, Some(4)))
  }

  @Test
  def formatsAndParsesDurations(): Unit = {
    val seconds = DurationFormatter()
    val minutes = DurationFormatter(Some(Duration.standardMinutes(1)))
    // 3725 s is 1 h 2 min 5 s. The minute formatter drops the seconds, and unpadded fields such as
    // 1:2:3 parse as well.
    val d = Duration.standardSeconds(3725)

    assertEquals("1:02:05", seconds.format(d))
    assertEquals("1:02:05 h", seconds.format(d, optionalEngineeringUnits = Some(EngineeringUnit("h"))))
    assertEquals("1:02", minutes.format(d))
    assertEquals(d, seconds.fromString(seconds.format(d)))
    assertEquals(Duration.standardMinutes(62), minutes.fromString("1:02"))
    assertEquals(Duration.standardSeconds(3723), seconds.fromString("1:2:3"))

    assertEquals("--:--:--", seconds.format(InfiniteDuration))
    assertEquals(InfiniteDuration, minutes.fromString(minutes.format(InfiniteDuration)))
  }
}
