/*
 * Wraps a bearer token, checked when built, and supplies it as a ready-made Authorization header
 * name/value pair.
 */
package com.renvaro.controller.cloud.api

final case class AuthJwt(value: String) {
  require(AuthJwt.hasJwtFormat(value), "'value' must be a Base64 encoded JWT")

  val authorizationHeader = ("Authorization", s"Bearer ${this.value}")
}

object AuthJwt {
  private[this] val base64UrlCharsPlusPeriod = (('0' to '9') ++ ('a' to 'z') ++ ('A' to 'Z') ++ Seq('_','-','.')).toSet

  private def hasJwtFormat(candidate: String): Boolean = {
    // Passes only if each character is a digit, letter, '_', '-' or '.'.
    candidate.forall(base64UrlCharsPlusPeriod.contains(_))
  }
}
