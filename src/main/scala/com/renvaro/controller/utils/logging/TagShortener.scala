package com.renvaro.controller.utils.logging

/**
 * This object shortens the tag representation of log-sources.
 *
 * It is intended to shorten the length of tags to a maximum length of
 * 23 characters so that Android's logcat can use it.
 */
object TagShortener {

  // This strips vowels and every character outside Basic Latin, i.e. anything that is not ASCII.
  private [this] val CharsToBeStripped = """[aeiouAEIOU\P{InBasic_Latin}]""".r
  private [this] val Separator = '.'
  final val AndroidDefaultTagLength: Int = 23

  /**
   * Prints the shortened form of each given tag.
   *
   * @param args The tag names that should be shortened. Specify them in command line or type one in when the CLI is prompted.
   */
  def main(args: Array[String]): Unit = {
    if(args.length == 0) {
      println("Please specify at least one tag that shall be shortened.")
      println("Example usage: utils/shorten-tag com.renvaro.controller.utils.logging.TagShortener")
      println("")
      val tag = scala.io.StdIn.readLine("Enter a tag to shorten:")
      println(shortenedTag(tag))
    } else {
      args.foreach(t => println(shortenedTag(t)))
    }
  }

  /**
   * Shortens a tag (a String separated by the Separator) to an arbitrary length.
   *
   * @param tag The full tag as a String.
   * @param maxSize The desired maximum length.
   * @return The shortened tag with a maximum length of 'maxSize'.
   */
  def shortenedTag(tag: String, maxSize: Int = AndroidDefaultTagLength): String = {
    // String.split drops trailing empty elements, so "a.b." gives List("a", "b"); leading or
    // doubled dots still give empty elements.
    val splitList = tag.split(Separator).toList

    def totalSize(stringList: List[String]): Int = stringList.mkString(Separator.toString).length

    /**
     * Drops leading elements until currSize <= maxSize.
     *
     * @param elements List of elements that should be dropped.
     * @param currSize The current combined size of the elements, separators included.
     * @return List of elements that has a minimal size of 1 element left.
     */
    @annotation.tailrec
    def dropElementsWhileLarger(elements: List[String], currSize: Int): List[String] = elements match {
      // The last element (the class name) is always kept, even if it alone exceeds maxSize; the
      // final truncation handles that.
      case lastElem::Nil => List(lastElem)
      case head::tail =>
        if(currSize > maxSize) {
          // The dropped element's separator is subtracted along with its length.
          dropElementsWhileLarger(tail, currSize - (head.length + 1))
        } else {
          elements
        }
      case Nil => Nil
    }

    /**
     * Drops vowels (and non-Basic-Latin chars) from the right until currSize <= maxSize
     * or no more chars can be dropped.
     *
     * The first char is never dropped.
     * This means that any non-empty string has at least one char in it after shortening.
     *
     * @param subtag The string whose right part shall be cut until maxSize is reached.
     * @param currSize the current size of subtag + size of the preprocessed step
     * @return The subtag with vowels removed from the right.
     */
    @annotation.tailrec
    def dropVowelsFromRight(subtag: String, currSize: Int): String = {
      // The first char is kept, so an all-vowel class name like "Aeiou" can shrink only to "A".
      if (currSize > maxSize) {
        // drop the rightmost strippable char, keeping the first char
        val tagWithReplacement = subtag.head.toString +
          CharsToBeStripped.replaceFirstIn(subtag.tail.reverse, "").reverse // (try to) replace vocals

        // An unchanged length means no strippable char is left after the first one.
        if(tagWithReplacement.length == subtag.length ) { // We cannot replace a vocal anymore
          subtag // We cannot shrink the tag anymore => We're done.
        } else {
          dropVowelsFromRight(tagWithReplacement, currSize - 1)
        }
      } else { // tag is already smaller
        subtag // We're done
      }
    }

    /**
     * Reduce the packages to their first letter during preprocessing.
     * Empty elements are dropped.
     *
     * @param elems List of elements that shall be shortened. INVARIANT: intial call: elems == splitList
     * @param currSize Current size of shortened string.
     * @return The list of elements, reduced each to its first character, until in total currSize <= maxSize.
     */
    def shortenedPackages(elems: List[String], currSize: Int): List[String] = elems match {
      case Nil => Nil
      case listhead :: Nil => elems // last element shall not be modified
      // A leading dot or ".." yields empty elements; each is removed together with one separator.
      case listhead :: listtail if listhead.isEmpty =>
        // Drop the empty element together with its separator
        shortenedPackages(listtail, currSize - 1)
      // Terminate shortening of packages when maxsize is reached, or if only one element is to be processed (class name).
      case listhead :: listtail =>
        if (currSize > maxSize) {
          // Replace with first letter of package, ensure that previous packages are not touched.
          // New size = all preprocessed elements (x2 because one char)
          //   + current replacement char
          //   + remaining elements (inefficient, but more clear)
          val headReplacement = listhead.take(1)
          // For "com.renvaro.controller.utils.logging.TagShortener", turning "logging" into "l"
          // gives 4 earlier packages * 2 = 8 plus "l.TagShortener" = 14, so 22.
          val newSize = ((splitList.size - (listtail.size + 1)) * 2) + totalSize(headReplacement::listtail)
          (headReplacement)::shortenedPackages(listtail, newSize)
        } else {
          elems // we're done, return what we already have
        }
    }

    // Shortening is done in multiple steps:
    val returnTag: String = if(tag.length > maxSize) {
      // First: cut the package names to their first letter
      val shortPackages = shortenedPackages(splitList, tag.length).reverse
      // Second: The last package element (=class name) might be very long.
      // Thus, it's shortened by removing all vocals from the right until the string is small enough.
      val lastElem = shortPackages.head
      // The list was reversed before, so these are the packages in reverse order.
      val headElems = shortPackages.tail
      // The size of the whole tag is passed, so vowels are removed only until the complete tag
      // fits.
      val shortenedElements = (dropVowelsFromRight(lastElem, totalSize(shortPackages)) :: headElems).reverse
      // Third: drop leading package elements while the tag is too long
      val packageElemsDropped: List[String] = dropElementsWhileLarger(shortenedElements, totalSize(shortenedElements))

      val processedString: String = packageElemsDropped.mkString(Separator.toString)
      // Cutting from the end keeps the prefix, which matters most for identifying the class.
      if(processedString.length > maxSize) {
        // Still too long? Just remove chars from the end.
        // This is better than random deletion, as the relevant parts for class identification (of classes within a
        // reasonable program structure) are the prefixes of a tag.
        processedString.dropRight(processedString.length - maxSize)
      } else {
        processedString
      }
    } else { // tag is already small enough
      tag
    }
    // Special handling for '$', as it makes a tag less readable.
    // As this conversion makes the character used for replacement unavailable, other tags might coincidentally
    // use the same shortened tag.
    returnTag.replace('$','_')
  }
}
