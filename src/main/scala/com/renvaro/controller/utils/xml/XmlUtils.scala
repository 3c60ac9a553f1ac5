/*
 * Tests and escapes text against a set of allowed Unicode code points, and builds the XML
 * declaration prefix. isNonRestrictedCodePoint is the single test, isNonRestrictedString applies
 * it to a whole string, and encode uses that as a fast path before rewriting code points that
 * fail.
 */
package com.renvaro.controller.utils.xml


import com.renvaro.controller.utils.l10n.Utf8
import com.renvaro.controller.utils.text.CodePointIterator

object XmlUtils {

  /**
   * @see <a href="http://www.w3.org/TR/2008/REC-xml-20081126/#charsets">Extensible Markup Language (XML) 1.0 (Fifth Edition) - 2.2 Characters</a>
   */
  @inline
  final def isNonRestrictedCodePoint(codePoint: Int) = codePoint match {
    /*
     Char    ::=      	#x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
     */
    case c if 0x20 <= c && c <= 0x7E => true
    case 0x9 | 0x0A | 0x0D => true
    // 0x85 is the only code point from 0x7F to 0x9F that passes; DEL and the other controls there
    // fall through to false.
    case 0x85 => true
    case c if 0xA0 <= c && c <= 0xD7FF => true
    // These two ranges leave out 0xFDD0 to 0xFDDF.
    case c if 0xE000 <= c && c <= 0xFDCF => true
    case c if 0xFDE0 <= c && c <= 0xFFFD => true
    // Each plane ends at xFFFD, so its last two code points, such as 0x1FFFE, are rejected.
    case c if 0x10000 <= c && c <= 0x1FFFD => true
    case c if 0x20000 <= c && c <= 0x2FFFD => true
    case c if 0x30000 <= c && c <= 0x3FFFD => true
    case c if 0x40000 <= c && c <= 0x4FFFD => true
    case c if 0x50000 <= c && c <= 0x5FFFD => true
    case c if 0x60000 <= c && c <= 0x6FFFD => true
    case c if 0x70000 <= c && c <= 0x7FFFD => true
    case c if 0x80000 <= c && c <= 0x8FFFD => true
    case c if 0x90000 <= c && c <= 0x9FFFD => true
    case c if 0xA0000 <= c && c <= 0xAFFFD => true
    case c if 0xB0000 <= c && c <= 0xBFFFD => true
    case c if 0xC0000 <= c && c <= 0xCFFFD => true
    case c if 0xD0000 <= c && c <= 0xDFFFD => true
    case c if 0xE0000 <= c && c <= 0xEFFFD => true
    case c if 0xF0000 <= c && c <= 0xFFFFD => true
    case c if 0x100000 <= c && c <= 0x10FFFD => true
    case _ => false
  }

  final def encode(input: String): String = {
    def escapeCodePoint(codePoint: Int): String = f"\\u${codePoint}%04x"
    if (isNonRestrictedString(input)) input // nothing to escape
    else new CodePointIterator(input)().flatMap {
      case isNonRestricted if isNonRestrictedCodePoint(isNonRestricted) => Character.toChars(isNonRestricted).mkString
      case needsEscaping => escapeCodePoint(needsEscaping)
    }.mkString
  }

  final def isNonRestrictedString(string: String): Boolean = {
    val len = string.length()
    var i = 0
    // An empty string yields true, and the loop stops at the first rejected code point.
    var result = true
    while (i < len && result) {
      // codePointAt joins a valid surrogate pair into one value, but returns an unpaired surrogate
      // alone, and that value fails the test.
      val codePoint = string.codePointAt(i)
      result &&= isNonRestrictedCodePoint(codePoint)
      i += Character.charCount(codePoint)
    }
    result
  }

  /**
   * The arguments are inserted without escaping, and xml follows the declaration with no newline.
   */
  final def prependXmlDeclaration(xml: String, xmlVersion: String = "1.0", encoding: String = Utf8, standalone: Boolean = false): String =
    s"""<?xml version="$xmlVersion" encoding="$encoding"${if (standalone) " standalone=\"yes\"" else ""}?>$xml"""

}
