/*
 * Result of comparing checksums: Ok, or Error holding both values.
 */
package com.renvaro.controller.utils.io

sealed trait ChecksumResult

object ChecksumResult {
  case object Ok extends ChecksumResult

  final case class Error(expectedChecksum: Int, receivedChecksum: Int) extends ChecksumResult
}
