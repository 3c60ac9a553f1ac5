package com.renvaro.controller.common.informationmodel.auth

import com.renvaro.controller.common.informationmodel.auth.authentication.Password
import com.renvaro.controller.common.informationmodel.auth.UserManagementMode.{ QuickLogin, UserNamePassword }
import com.renvaro.controller.common.informationmodel.variables.UnhandledSymbolException

/**
 * A component that provides a method to create an one time password or pin
 * depending on the current user management mode
 */
trait PasswordGeneratorComponent {
  // The self-type needs the persistence and mode components mixed in, although the dispatch below
  // only uses the mode that is passed to it.
  this: UserManagementPersistenceComponent with UserManagementModeComponent ⇒
  /**
   * @return a new one time password, only valid once
   */
  protected[this] def generateOneTimePassword(): Password

  /**
   * @return a new one time pin, only valid once
   */
  protected[this] def generateOneTimePIN(): Password

  /**
   * @return - generates either a one time pin (UserManagementMode = QuickLogin or Disabled)
   * 					 					 or a one time password (UserManagementMode = UserNamePassword)
   */
  def generateOneTimeAccessToken(mode: UserManagementMode.Symbol): Password = mode match {
    // Disabled also yields a PIN, so a token is still produced when user management is switched
    // off.
    case QuickLogin | UserManagementMode.Disabled ⇒ generateOneTimePIN()
    case UserNamePassword ⇒ generateOneTimePassword()
    // Any other symbol throws UnhandledSymbolException; there is no fallback token kind.
    case unhandledMode ⇒ throw new UnhandledSymbolException(unhandledMode)
  }
}
