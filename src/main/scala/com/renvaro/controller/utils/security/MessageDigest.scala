/*
 * Holds the standard SHA-1 and SHA-256 digest algorithm names as constants.
 */
package com.renvaro.controller.utils.security

object MessageDigest {

  object Algorithm {
    val Sha1 = "SHA-1"
    val Sha256 = "SHA-256"
  }
}
