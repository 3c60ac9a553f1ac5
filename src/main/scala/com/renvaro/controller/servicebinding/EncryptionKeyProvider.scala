/*
 * Supplies an encryption key via a mixin trait; implementers can override the shared constant
 * default.
 */
package com.renvaro.controller.servicebinding

trait EncryptionKeyProvider {
  def encryptionKey: String = EncryptionKeyProvider.unsafeDefaultKey
}

object EncryptionKeyProvider {
  val unsafeDefaultKey = "UNSAFE_DEFAULT_KEY"
}
