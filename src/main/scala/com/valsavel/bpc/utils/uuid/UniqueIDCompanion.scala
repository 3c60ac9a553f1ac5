/*
 * Gives ID companions a UUID-to-ID function plus lenient string parsing and a pattern extractor.
 */
package com.valsavel.bpc.utils.uuid
import java.util.UUID

import scala.util.Try

trait UniqueIDCompanion[ID <: UniqueID] extends (UUID => ID) {

  def fromString(string: String): Option[ID] = {
    // Malformed strings throw inside Try and come back as None.
    Try {
      apply(UUID.fromString(string))
    }.toOption
  }

  object FromString {
    def unapply(arg: String): Option[ID] = fromString(arg)
  }

  class InvalidUUIDException(invalidString: String) extends Exception("Invalid UUID string: " + invalidString)
}
