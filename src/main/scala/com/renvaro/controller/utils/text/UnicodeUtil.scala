/*
 * Removes UTF-16 surrogate chars from strings.
 */
package com.renvaro.controller.utils.text

import scala.annotation.tailrec

object UnicodeUtil {
  /**
   * Removes both halves of each pair, so emoji and other supplementary characters disappear.
   */
  def clearSurrogates(chars: String): String = chars.filter(c => !Character.isHighSurrogate(c) && !Character.isLowSurrogate(c))

  @tailrec
  def clearHighSurrogateAtEnd(str: String): String = {
    if (str.nonEmpty && Character.isHighSurrogate(str.last)) {
      clearHighSurrogateAtEnd(str.dropRight(1))
    } else {
      str
    }
  }
}
