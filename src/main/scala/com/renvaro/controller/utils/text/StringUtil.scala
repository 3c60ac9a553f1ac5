package com.renvaro.controller.utils.text

import com.renvaro.controller.utils.net.NetworkUtils
import java.text.Collator
import com.renvaro.controller.utils.l10n.{Utf8, UsAscii}
import util.matching.Regex
import java.net.URLEncoder
import scala.annotation.tailrec

object StringUtil {

  /**
    * Removes trailing slash on input string.
    *
    * @param candidate The (poss. trailing-slashed) string.
    * @return Non trailing slashed string.
    */
  def trimTrailingSlash(candidate: String): String = {
    // Removes one slash only, so "a//" gives "a/".
    if (candidate.endsWith("/")) candidate.substring(0, candidate.length - 1) else candidate
  }

  /**
   * SECONDARY strength ignores case but not accents. Canonical decomposition makes composed and
   * decomposed forms compare equal.
   */
  private[this] lazy val caseInsensitiveCollator = {
    val c = Collator.getInstance()
    c.setDecomposition(Collator.CANONICAL_DECOMPOSITION)
    c.setStrength(Collator.SECONDARY)
    c
  }

  private[this] lazy val caseSensitiveCollator = {
    val c = Collator.getInstance()
    c.setDecomposition(Collator.CANONICAL_DECOMPOSITION)
    c.setStrength(Collator.TERTIARY)
    c
  }

  private[this] object StringArrayOrdering extends Ordering[Array[String]] {
    private[this] val INT: Regex = """([0-9]+)""".r

    def compare(a: Array[String], b: Array[String]) = {
      val commonPrefix =
        (0 until math.min(a.length, b.length)).prefixLength(i => caseInsensitiveCollator.compare(a(i), b(i)) == 0)
      if (commonPrefix == math.min(a.length, b.length)) {
        math.signum(a.length - b.length)
      } else {
        (a(commonPrefix), b(commonPrefix)) match {
          // Digit runs are compared as numbers, so "file2" sorts before "file10". BigInt avoids
          // overflow on long runs.
          case (INT(c), INT(d)) => BigInt(c).compare(BigInt(d))
          case (c, d) => caseInsensitiveCollator.compare(c, d)
        }
      }
    }
  }

  // digit and non-digit parts are compared separately, case only decides between otherwise equal strings
  val naturalOrdering = {
    // Splits where digits and non-digits meet, so "a10b" becomes "a", "10", "b".
    def splitting(s: String) = s.split( """(?=[0-9])(?<=[^0-9])|(?=[^0-9])(?<=[0-9])""")

    Ordering.fromLessThan[String] {
      case (s1, s2) =>
        // Strings equal apart from case are ordered by case, so only identical strings compare
        // equal.
        if (caseInsensitiveCollator.compare(s1, s2) == 0)
          caseSensitiveCollator.compare(s1, s2) < 0
        else
          StringArrayOrdering.compare(splitting(s1), splitting(s2)) < 0
    }
  }

  /**
    * Removes leading zeros in a time string and reduces the number of
    * leading digits in an output string to minLeadDigits.
    * Existing leading zeros in the input sting will not be added to the output,
    * even if minLeadDigits is higher than the number of minLeads in the input string.
    * Non-zero character appearing after zero characters are not affected.
    * If the input string contains ':', leading zeros are resolved exclusively per time block (non ':' part) and
    * only if this block contains zeroes only.
    *
    * @param text Text to process.
    * @param minLeadDigits Number of maximal leading digits (in non-zero) a block should possess.
    * @return Processed text.
    */
  def clearLeadZerosInTimeString(text: String, minLeadDigits: Int = 1): String = {
    val minDigits = math.max(minLeadDigits, 0)
    val lenDigits = text.segmentLength(_ != ':', 0)
    val lenZeros = text.segmentLength(_ == '0', 0)
    // Only an all-zero text without a colon gets here. Because this case is handled first,
    // charAt(lenZeros) below stays in range.
    if (text.length > 0 && text.length <= lenZeros) "0" * minDigits
    else if (lenDigits > minDigits)
        // Keeps the part after the leading zeros, but never cuts the block below minDigits. For
        // example, "0012:30" with 1 gives "12:30". "00:05" gives "0:05" both with 1 and with 0,
        // because at 0 one zero is kept before the colon.
        text.substring(
          math.min(lenZeros, lenDigits - minDigits) - (
            if (minDigits == 0 && lenZeros > 0 && text.charAt(lenZeros) == ':') 1 else 0
          )
        )
    else text
  }

  /**
    * Takes the given text and returns
    * the number of digits after the decimal separator
    * as the content of the returned Some.
    * Returns None if the input text is not decimal.
    *
    * Note that if the given string has no digits after the
    * separator, the text is still seen as decimal
    * and so the returned value is Some(0).
    *
    * Note that decimal separator is RE; "." is escaped automatically.
    *
    * @param textToCheck The text to check.
    * @param decimalSeparator The decimal separator.
    * @return The number of digits after the decimal separator.
    */
  def getDigitsAfterSeparator(textToCheck:String, decimalSeparator:String = ".") = {
    val separator = if (".".equals(decimalSeparator)) "\\." else decimalSeparator
    // Scala regex patterns must match the whole string. "-1.25" gives Some(2), "12" gives None.
    // Separators other than "." are used as regex as they are.
    val Decimal = new Regex("""[-+]?\d*"""+separator + """(\d*)?""")
    textToCheck match {
      case Decimal(fraction) => Some(fraction.length())
      case _ => None
    }
  }

  /**
    * Checks if given string is a valid IPv4.
    * @param possibleIP The string to be tested.
    * @return Is true if possibleIP is valid IPv4, false otherwise.
    */
  def isValidIPv4(possibleIP:String) = NetworkUtils.IPv4Address.pattern.matcher(possibleIP).matches

  /**
    * Checks if given string is a valid subnet mask.
    * @param possibleSubnetmask The string to be tested.
    * @return Is true if possibleSubnetmask is valid a subnetmask, false otherwise.
    */
  def isValidSubnetmask(possibleSubnetmask:String) =
    NetworkUtils.SubnetMaskPattern.pattern.matcher(possibleSubnetmask).matches

  /**
    * Shifts the given string left while leaving fixed chars untouched.
    * Filling characters must not appear in fixed chars.
    *
    * If cutShiftedChars is true, characters shifted out of the string are lost.
    * If cutShiftedChars is false, characters shifted out of the string are kept at its start, so the string grows.
    *
    * @param text Text to shift.
    * @param fillText Text from which filling elements to the right are taken.
    * @param offset Number of positions to shift left.
    * @param fixChars Characters to keep in place.
    * @param cutShiftedChars Should chars that overflow to the left be cut out or kept.
    * @return Shifted string as stated above.
    */
  def shiftStringLeft(text:String, fillText:String, offset:Int, fixChars:Seq[Char], cutShiftedChars:Boolean=true) =
    // Reversing both texts turns a left shift into a right shift.
    shiftStringRight(text.reverse, fillText.reverse, offset, fixChars, cutShiftedChars).reverse

  /**
    * Shifts the given string right while leaving fixed chars untouched.
    * Filling characters must not appear in fixed chars.
    *
    * If cutShiftedChars is true, characters shifted out of the string are lost.
    * If cutShiftedChars is false, characters shifted out of the string are kept at its end, so the string grows.
    *
    * @param text Text to shift.
    * @param fillText Text from which filling elements to the left are taken.
    * @param offset Number of positions to shift right.
    * @param fixChars Characters to keep in place.
    * @param cutShiftedChars Should chars that overflow to the right be cut out or kept.
    * @return Shifted string as stated above.
    */
  @tailrec
  def shiftStringRight(
    text:String,
    fillText:String,
    offset:Int,
    fixChars:Seq[Char],
    cutShiftedChars:Boolean=true
  ):String = {
    // A fill char that is also fixed would stay pinned in later recursive steps.
    require(fillText.intersect(fixChars).length <= 0, "Filling chars must not contain any fixed chars.")

    //handle stop cases
    if (offset <= 0 || (text.isEmpty && cutShiftedChars))
      return text
    else if (text.isEmpty && !cutShiftedChars)
      // Repeats fillText until it covers offset, e.g. "ab" with offset 3 gives "abab", then "bab".
      // An empty fillText throws ArithmeticException here.
      return (fillText * (offset/fillText.length+1)).takeRight(offset)//assure filltext is longer than offset to wrap
    else if (offset >= text.count(!fixChars.contains(_)) && cutShiftedChars)
      return replaceNotFixedChars(text, fixChars, fillText)

    // Shifts one position per call. The decreasing offset also picks which fill char is inserted.
    shiftStringRight(shiftString(text, fillText, fixChars, offset, cutShiftedChars), fillText, offset-1, fixChars, cutShiftedChars)
  }

  private def shiftString(
    text:String,
    fillText:String,
    fixChars:Seq[Char],
    offset:Int,
    cutShiftedChars:Boolean
  ):String = {
    // Never empty here, because callers return early on empty text.
    var prevChar = text.head
    //replace first char that is shifted out of number with adequate filling char or maintain the fixed char
    val replacedHeadChar =
      if (fixChars.contains(prevChar)) prevChar.toString
      else if (fillText.isEmpty) "" else fillText.charAt(offset % fillText.length).toString

    val shiftedTextTail =
      text.tail.flatMap { currChar =>
        if (fixChars.contains(currChar)) {
          Some(currChar)//leave fixed chars intact
        } else {
          val outChar =
            // The char before a fixed char is pushed past it, so fixed chars never move.
            if (fixChars.contains(prevChar))
              if (fillText.isEmpty) None else Some(fillText.charAt(offset % fillText.length))
            else Some(prevChar)

          prevChar = currChar//hold current char, so it can be replaced with next char or fillchar
          outChar//push out the previous char, also push out fixChar if there was no nonFixChar before
        }
      }

    //if there is a non fixed chat to be shifted out of the string, decide wheter to cut or keep it
    val shiftedLastChar =
      if (cutShiftedChars) ""
      else if (! fixChars.contains(prevChar)) prevChar
      else if (fillText.isEmpty) "" else fillText.charAt(offset % fillText.length)

    replacedHeadChar + shiftedTextTail + shiftedLastChar
  }

  private def replaceNotFixedChars(text:String, fixChars:Seq[Char], fillText:String):String = {
    // Counts only movable chars, so fill chars cycle past fixed positions. An empty fillText drops
    // the movable chars.
    var i = -1
    text.flatMap { char =>
      if (fixChars.contains(char))
        Some(char)
      else {
        i+=1
        if (fillText.isEmpty) None else Some(fillText.charAt(i % fillText.length))
      }
    }
  }

  /**
   * The whole string must match: an optional minus, digits, whitespace, then exactly one unit.
   */
  private[this] val TimeSplitter = """(-?\d+)\s+(min|h|d|w){1}""".r

  def splitPeriodIntoValueAndUnit(period:String) = period match {
    case TimeSplitter(value, eu) => (value, Option(eu))
    // Unparsed input is returned whole, with no unit.
    case x => (x, None)
  }

  /**
   * If s is already at least width long, it is returned unchanged.
   */
  def padZeroesToTheLeft(width:Int)(s:String) = "0" * (width - s.length) + s

  /**
    * Takes a map with String keys and pads them to an unified length with pad char.
    *
    * @param map Strings to be padded.
    * @param padChar Char to pad.
    * @param maxLengthOpt Max legth oto pad to. If None, it is calculated from the longest key.
    * @tparam A All values.
    * @return Map with padded keys.
    */
  def padKeysOfMap[A](
    map:Map[String, A], padChar:String = " ", maxLengthOpt:Option[Int] = None
  ):Map[String, A] = {
    // An empty map with no maxLengthOpt makes maxBy throw.
    val maxLength = maxLengthOpt.getOrElse(map.keySet.maxBy(_.length).length)
    // Left-pads by reversing. Keys that become equal after padding collapse, and the last one
    // wins.
    for ((key, value) <- map) yield (key.reverse.padTo(maxLength, padChar).reverse.mkString, value)
  }

  object IsAscii extends Function[String, Boolean] {
    private[this] val encoder = java.nio.charset.Charset.forName(UsAscii).newEncoder()

    def apply(s: String) = encoder.canEncode(s)
  }

  /**
   * Encodes "/" as well, so s stays one path segment. Spaces become "+".
   */
  def uriElement(s: String): String = "/" + URLEncoder.encode(s, Utf8)

  /**
   * Extractor Some(String) if there is at least one non whitespace char in the String
   */
  object StringWithContent {
    /**
     * Returns the trimmed string, not the input.
     */
    def unapply(arg : String) : Option[String] = arg.trim match {
      case nonEmpty : String if(nonEmpty.nonEmpty)  => Some(nonEmpty)
      case _ => None
    }

    def unapply(argOpt : Option[String]) : Option[String] = argOpt match {
      case Some(arg) => unapply(arg)
      case None => None
    }
  }

}
