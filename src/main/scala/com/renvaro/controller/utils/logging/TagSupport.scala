package com.renvaro.controller.utils.logging

import scala.collection.concurrent.TrieMap

/**
 * An extension of the standard Logging that supports shortened logging tags that are accepted by Android.
 */
trait TagSupport {
  /**
   * TrieMap allows concurrent calls to tag without external locking; each instance mixing in the
   * trait has its own cache.
   */
  private[this] val tagMapping = TrieMap[Class[_], String]()

  /**
   * Obtain the shortened tag that is compatible with Android LogCat
   * (max. length 23 chars, see
   * [[http://developer.android.com/reference/android/util/Log.html#isLoggable(java.lang.String, int) Android documentation]]
   * for further limitations).
   *
   * @param clazz The class that of object that shall be logged.
   * @return A tag that identifies the fully qualified name of the class with max. 23 chars.
   */
  protected[this] def tag(clazz: Class[_]): String = {
    val proposedName = clazz.getName
    // Only names longer than 23 chars are shortened and cached; shortenedTag is deterministic, so
    // a class always maps to the same tag.
    if (proposedName.length > TagShortener.AndroidDefaultTagLength) {
      // Utilize the tagMapping cache to reduce shortening replacements
      tagMapping.getOrElseUpdate(clazz,
        TagShortener.shortenedTag(proposedName, TagShortener.AndroidDefaultTagLength)
      )
    } else {
      proposedName
    }
  }
}
