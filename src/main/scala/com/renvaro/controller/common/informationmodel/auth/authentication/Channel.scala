/*
 * Declares the two access channels, Local and Remote, as a named symbol list; each new session is
 * tagged with one of them.
 */
package com.renvaro.controller.common.informationmodel.auth.authentication

import com.renvaro.controller.common.informationmodel.variables.{CommonSymbolListNaming, SymbolList}

object Channel extends SymbolList("Access channel can be either 'remote' or 'local'") with CommonSymbolListNaming {
  val Local = Symbol("Local", "Local access. That is, direct access from the local device ui.")
  val Remote = Symbol("Remote", "Remote access. ServiceClient, Visionize (Go), Third Party OPC Clients, etc.")
}
