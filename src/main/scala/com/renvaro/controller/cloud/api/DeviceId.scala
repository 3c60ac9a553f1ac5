/*
 * Validates device identifiers as non-blank, at most 64 characters and limited to lowercase
 * letters, digits and '-', and derives them from free-form system IDs.
 */
package com.renvaro.controller.cloud.api

import com.renvaro.controller.utils.regex.RichRegex

import scala.util.matching.Regex

final case class DeviceId(value: String) {
  require(value.trim.nonEmpty, "'value' must be non-empty")
  require(value.length <= 64, "Device IDs can be at most 64 characters long")
  require(RichRegex(DeviceId.ValidDeviceIdRegex).matches(value), s"'value' ($value) contains invalid characters. Only a-z, 0-9 and '-' are allowed")

  /**
   * Encodes first, so "My_Box.1" becomes "my-box-1" and matches that ID.
   */
  def matchesSystemId(systemId: String): Boolean = DeviceId.encodeSystemId(systemId) == this.value
}

object DeviceId {
  def fromSystemId(systemId: String): DeviceId = {
    require(systemId.trim.nonEmpty, "'systemId' must be non-empty")
    // An encoded result longer than 64 characters still fails the constructor's checks.
    new DeviceId(encodeSystemId(systemId))
  }

  private val SystemIdReplaceRegex: Regex = "[^A-Za-z0-9]".r
  private val ValidDeviceIdRegex: Regex = "^[a-z0-9\\-]+$".r

  // Every character outside A-Z, a-z and 0-9 becomes '-', then the result is lower-cased
  private def encodeSystemId(systemId: String): String = {
    SystemIdReplaceRegex.replaceAllIn(systemId, "-").toLowerCase()
  }
}
