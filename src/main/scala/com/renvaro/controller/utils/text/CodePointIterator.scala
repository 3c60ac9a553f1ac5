package com.renvaro.controller.utils.text

/**
 * An iterator over the Unicode Code Point values in a string(region).
 *
 * next must only be called while hasNext returns true.
 */
class CodePointIterator(string: String)
                       (start: Int = 0, end: Int = string.length)
  extends Iterator[Int] {

  require(0 <= start && start <= end,
    "Start position must between 0 (inclusive) and end position (inclusive).")
  require(0 <= end && end <= string.length,
    "End position must be within the string or just behind.")

  private[this] var position: Int = start

  /**
   * Using < means stepping past end still ends iteration.
   */
  override def hasNext: Boolean = position < end

  override def next(): Int = {
    require(hasNext, "Next must only be called when hasNext returns true")
    val codePoint = string.codePointAt(position)
    // A supplementary code point is a surrogate pair, so position advances by 2 chars; any other
    // code point advances by 1.
    position += Character.charCount(codePoint)
    codePoint
  }
}
