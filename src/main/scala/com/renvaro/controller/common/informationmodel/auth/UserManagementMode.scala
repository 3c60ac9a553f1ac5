package com.renvaro.controller.common.informationmodel.auth

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
 * There are exactly three symbols. generateOneTimeAccessToken matches all of them, so any symbol
 * added here reaches its UnhandledSymbolException branch until that match is extended.
 */
object UserManagementMode extends SymbolList(s"The current user management mode Disabled|QuickLogin|UsernamePassword") {
  /**
   * This overrides the uniqueName of SymbolList for this list.
   */
  override val uniqueName = "common.UserManagementMode"

  /**
   * the usermanagement is currently disabled, everyone is a trusted operator
   */
  val Disabled = Symbol(
    "Disabled",
    "Usermanagement is currently disabled everyone is a trusted operator!"
  )
  /**
   * authentification uses quickLoginIds and one time Pins
   */
  val QuickLogin = Symbol(
    "QuickLogin",
    "Users can log in using numeric input only with a unique user id and a PIN code."
  )
  /**
   * authentification uses names and passwords the "normal" way
   */
  val UserNamePassword = Symbol(
    "UserNamePassword",
    "Users can log in using by entering a unique username and a password."
  )
}
