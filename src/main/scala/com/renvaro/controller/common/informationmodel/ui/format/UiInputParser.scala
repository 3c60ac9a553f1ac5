/*
 * Parses UI text into values; implementers provide fromString, which may throw, and fromStringOpt
 * maps any non-fatal failure to None.
 */
package com.renvaro.controller.common.informationmodel.ui.format

import java.util.Locale

import scala.util.Failure
import scala.util.Success
import scala.util.Try

trait UiInputParser[Output] {
  def fromString(source: String, locale: Locale = Locale.US): Output

  def fromStringOpt(source: String, locale: Locale = Locale.US): Option[Output] = {
    val parseAttempt = Try {
      fromString(source, locale)
    }

    parseAttempt match {
      case Success(value) =>
        Some(value)
      case Failure(e) =>
        None
    }
  }

  /**
   * By default it returns exactly what fromStringOpt returns.
   */
  def fromInvalidString(source: String, locale: Locale = Locale.US): Option[Output] = {
    fromStringOpt(source, locale)
  }
}
