/*
 * Models stored password credentials as an algorithm, a salt and a hash, with value-class wrappers
 * for each part and for the password characters. Password wraps a mutable char array, so clean can
 * wipe it in place after use.
 */
package com.renvaro.controller.common.informationmodel.auth.authentication

import com.renvaro.controller.utils.types.ProperSerializable
import org.joda.time.DateTime

case class UserNamePasswordCredentials(algorithm: Algorithm, salt: Salt, hash: Hash, lastChangedOpt: Option[DateTime] = None) extends Credentials {
  type This = UserNamePasswordCredentials

  override def toString = s"UPC($algorithm,$salt,$hash,$lastChangedOpt)"

  def validate(credentials: Credentials): Boolean = credentials match {
    // Only algorithm, salt and hash are compared, so two credentials that differ just in
    // lastChangedOpt still validate.
    case UserNamePasswordCredentials(algo, credentialsSalt, credentialsHash, _) => hash.equals(credentialsHash) && salt.equals(credentialsSalt) && algorithm.equals(algo)
    case _ => false
  }
}

sealed trait Credentials extends ProperSerializable {
  def validate(credentials: Credentials): Boolean
}

final class Algorithm(val name: String) extends AnyVal { override def toString: String = s"Algorithm($name)" }

object Algorithm {
  val Plain = new Algorithm("Plain")
  val Bcrypt = new Algorithm("Bcrypt")
}

final class Salt(val value: String) extends AnyVal { override def toString: String = s"Salt($value)" }
final class Hash(val value: String) extends AnyVal { override def toString: String = s"Hash($value)" }
final class Password(val value: Array[Char]) extends AnyVal {
  // overwrites every character of the password with zero
  def clean() = {
    // The array is overwritten in place, so any other holder of the same array also sees the
    // zeros.
    for { index <- value.indices } {
      value.update(index, 0.toChar)
    }
  }

  override def toString: String = s"Password(${value.mkString})"
}

object Password {
  final implicit class StringAsPassword(private val underlying: String) extends AnyVal {
    /**
     * toCharArray copies the string into a new array, so cleaning the Password leaves the original
     * String untouched.
     */
    def asPassword = new Password(underlying.toCharArray)
  }

}
