package com.renvaro.controller.utils.collection.immutable

/** An extractor that checks if an object is a key of a map and yields its value */
final class ByKeyExtractor[A, B](val map: Map[A, B]) extends AnyVal {
  /**
   * In a pattern, matches only keys of the map, so non-keys fall through to the next case.
   */
  def unapply(candidate: A): Option[B] = (map get candidate)
}
