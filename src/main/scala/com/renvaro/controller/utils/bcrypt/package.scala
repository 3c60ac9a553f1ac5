/*
 * Wraps jBCrypt: generateSalt feeds bCrypt for hashing, and isBCrypted checks a plain password
 * against a stored hash.
 */
package com.renvaro.controller.utils

import org.mindrot.jbcrypt.BCrypt

package object bcrypt {

  def generateSalt = BCrypt.gensalt()

  implicit class BCryptablePassword(private val plain: String) extends AnyVal {
    def bCrypt(salt: String) = BCrypt.hashpw(plain, salt)
    def isBCrypted(hash: String) = BCrypt.checkpw(plain, hash)
  }

}
