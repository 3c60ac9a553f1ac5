package com.renvaro.controller.utils.logging

import com.renvaro.controller.utils.text.CodePointIterator

object RepresentabilityLogger{

  /**
   * The + matches a whole run of such characters, so one match can hold several code points.
   */
  private[this] val OtherChars = """\p{C}+""".r

  /**
   * This is the function that replaces every character in the group with \\u[4 digit Unicode]
   *
   * @param m The masked characters.
   * @return An escape string that can be encoded by the CharsetEncoder.
   */
  private[this] def quoteWithUnicode(m: scala.util.matching.Regex.Match): String = {
    // As there might be surrogate pairs, just replacing every character with its escape string may fail
    val nonPrintableChars = m.group(0)
    // %04x pads to at least four hex digits; a code point above U+FFFF, such as 1f600, gives five.
    val replacements = new CodePointIterator(nonPrintableChars)().map(codePoint => f"""\\\\u$codePoint%04x""")
    replacements.mkString("")
  }

  def replaceNonRepresentableChars(msg: String) = {
    // When nothing matches, the original string is returned without building a copy.
    if(OtherChars.pattern.matcher(msg).find()) {
      OtherChars.replaceAllIn(msg, m => quoteWithUnicode(m))
    } else {
      msg
    }
  }
}
