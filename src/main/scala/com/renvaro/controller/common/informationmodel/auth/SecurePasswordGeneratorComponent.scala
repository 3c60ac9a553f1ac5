package com.renvaro.controller.common.informationmodel.auth

import java.security.SecureRandom
import com.renvaro.controller.common.informationmodel.auth.authentication.Password
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent

/**
 * provides a method to create one time passwords or pins from the variable
 * source of a secure random character
 */
trait SecurePasswordGeneratorComponent extends PasswordGeneratorComponent {
  this: UserManagementPersistenceComponent with UserManagementModeComponent with InformationmodelConfigComponent ⇒

  /**
   * 'l' is left out, so passwords use only the 25 remaining lowercase letters.
   */
  private[this] val AllowedPasswordCharacters: IndexedSeq[Char] = ('a' to 'z').filterNot(_ == 'l')
  private[this] val AllowedPinCharacters: IndexedSeq[Char] = '0' to '9'
  /**
   * One SecureRandom per instance serves both the length choice and every character.
   */
  private[this] val random = new SecureRandom()

  /**
   * @return a new one time password, only valid once
   */
  protected[this] def generateOneTimePassword(): Password = generateRandomPassword(AllowedPasswordCharacters,
    informationmodelConfig.settings.passwordMinLength, informationmodelConfig.settings.oneTimePasswordMaxLength)

  /**
   * @return a new one time pin, only valid once
   */
  protected[this] def generateOneTimePIN(): Password = generateRandomPassword(AllowedPinCharacters,
    informationmodelConfig.settings.quickLoginPinWidth,
    informationmodelConfig.settings.quickLoginPinWidth
  )

  private[this] def generateRandomPassword(allowedCharacters: IndexedSeq[Char], minLength: Int, maxLength: Int): Password = {
    // The length is drawn uniformly from minLength..maxLength, or is exactly minLength when
    // maxLength <= minLength. Example: min 8, max 12 gives 8 to 12 characters. A PIN has
    // min = max = width, so it always has exactly width digits.
    val passwordArray = (0 until (minLength + random.nextInt(math.max(0, maxLength - minLength) + 1))).
      map(i ⇒ allowedCharacters(random.nextInt(allowedCharacters.size))).toArray
    new Password(passwordArray)
  }
}
