/*
 * Adds whole-input regex matching for strings and single characters, unlike a search within the
 * input.
 */
package com.renvaro.controller.utils

import scala.util.matching.Regex

package object regex{

  implicit class RichRegex(val underlying: Regex) extends AnyVal {
    def matches(candidate: String): Boolean = underlying.pattern.matcher(candidate).matches
    def matches(candidate: Char): Boolean = underlying.pattern.matcher(candidate.toString).matches
  }
}
