/*
 * Defines the result types and abstract operations for checking a subject's password and opening a
 * session, plus a bcrypt-backed trait that builds and checks stored credentials. The subject,
 * session, role and channel types come from the components named in the self-types, so both traits
 * compile only when mixed in with them. Credentials created without a timestamp are later reported
 * by validation as one-time.
 */
package com.renvaro.controller.common.informationmodel.auth.authentication

import com.renvaro.controller.common.informationmodel.auth.SubjectComponent
import com.renvaro.controller.common.informationmodel.auth.authorization.BasicRoleComponent
import com.renvaro.controller.utils.bcrypt._
import org.joda.time.DateTime

import scala.concurrent.Future

/**
 * Checks the credentials of a subject and opens sessions for it.
 */
trait AuthenticationComponent {
  this: BasicRoleComponent with SubjectComponent with SessionComponent =>

  sealed trait ValidationResult
  sealed trait AuthenticationResult

  /** @param isOnetime the credentials were never changed by their owner (one-time password) */
  case class CredentialsAreValid(isOnetime: Boolean) extends ValidationResult
  /**
   * This object is both a validation result and an authentication result, so a failed validation
   * can be returned from authentication unchanged.
   */
  case object CredentialsAreInvalid extends ValidationResult with AuthenticationResult
  case object SubjectNotFound extends ValidationResult with AuthenticationResult
  case class SubjectAuthenticated(session: Session) extends AuthenticationResult

  def validatePassword(subject: Subject, password: Password): Future[ValidationResult]

  def authenticateSubject(subject: Subject, password: Password, channel: Channel.Symbol): Future[AuthenticationResult]

  /** The verifier gets the stored hash and a function hashing a candidate password with the stored salt. */
  def authenticateSubjectByVerifier(subject: Subject, verifier: (String, String => String) => Boolean, channel: Channel.Symbol): Future[AuthenticationResult]

  def logout(session: Session): Unit = session.close()

  protected[this] def validatePasswordAgainstCredentials(password: Password, credentials: UserNamePasswordCredentials): ValidationResult

  def createUsernamePasswordCredentials(password: Password, timestampOpt: Option[DateTime] = None): UserNamePasswordCredentials
}

trait BCryptAuthenticationComponent extends AuthenticationComponent {
  this: BasicRoleComponent with SubjectComponent with SessionComponent =>
  private[this] lazy val algorithm = Algorithm.Bcrypt

  protected[this] def validatePasswordAgainstCredentials(password: Password, credentials: UserNamePasswordCredentials): ValidationResult =
    // The candidate char array is joined into a String and checked with isBCrypted against the
    // stored hash. Credentials recorded under any other algorithm, such as Plain, are rejected
    // without hashing.
    if (credentials.algorithm == algorithm && password.value.mkString.isBCrypted(credentials.hash.value))
      // No last-change timestamp means one-time: credentials created with the default timestampOpt
      // of None validate as CredentialsAreValid(true).
      new CredentialsAreValid(credentials.lastChangedOpt.isEmpty)
    else CredentialsAreInvalid

  def createUsernamePasswordCredentials(password: Password, timestampOpt: Option[DateTime] = None): UserNamePasswordCredentials =
    createPasswordCredentials(password, timestampOpt = timestampOpt)

  /**
   * A fresh salt is generated on each call unless one is passed in. The timestamp is stored
   * unchanged as lastChangedOpt.
   */
  private[this] def createPasswordCredentials(password: Password, salt: Salt = new Salt(generateSalt), timestampOpt: Option[DateTime]): UserNamePasswordCredentials =
    new UserNamePasswordCredentials(algorithm, salt, new Hash(password.value.mkString.bCrypt(salt.value)), timestampOpt)
}
