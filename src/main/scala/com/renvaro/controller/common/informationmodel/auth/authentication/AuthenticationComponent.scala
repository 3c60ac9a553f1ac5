package com.renvaro.controller.common.informationmodel.auth.authentication

import com.renvaro.controller.common.informationmodel.auth.SubjectComponent
import com.renvaro.controller.common.informationmodel.auth.authorization.BasicRoleComponent
import com.renvaro.controller.utils.bcrypt._
import org.joda.time.DateTime

trait BCryptAuthenticationComponent extends AuthenticationComponent {
  this: BasicRoleComponent with SubjectComponent with SessionComponent =>
  private[this] lazy val algorithm = Algorithm.Bcrypt

  protected[this] def validatePasswordAgainstCredentials(password: Password, credentials: UserNamePasswordCredentials): ValidationResult =
    // Credentials stored under another algorithm are rejected before any hashing is tried.
    if (credentials.algorithm == algorithm && password.value.mkString.isBCrypted(credentials.hash.value))
      // The flag is true exactly when the credentials carry no last-changed timestamp.
      new CredentialsAreValid(credentials.lastChangedOpt.isEmpty)
    else CredentialsAreInvalid

  def createUsernamePasswordCredentials(password: Password, timestampOpt: Option[DateTime] = None): UserNamePasswordCredentials =
    createPasswordCredentials(password, timestampOpt = timestampOpt)

  /**
   * The default salt is evaluated on every call, so each new credential gets its own salt unless
   * one is passed in.
   */
  private[this] def createPasswordCredentials(password: Password, salt: Salt = new Salt(generateSalt), timestampOpt: Option[DateTime]): UserNamePasswordCredentials =
    new UserNamePasswordCredentials(algorithm, salt, new Hash(password.value.mkString.bCrypt(salt.value)), timestampOpt)
}
