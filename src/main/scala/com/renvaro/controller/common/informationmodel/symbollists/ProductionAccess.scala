/*
 * Holds two symbol lists for production mode: State reports whether system access is restricted,
 * and Cmd is the only way listed to change it. Each list has its own uniqueName under
 * "common.ProductionAccess".
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object ProductionAccess
{
  /**
   * Represents the production mode's states.
   */
  object State extends SymbolList
  {
    override val uniqueName: String = "common.ProductionAccess.State"
    val Enabled    = Symbol(name = "Enabled",  description = "Production mode is enabled, therefore the system access is unrestricted.")
    val Disabled   = Symbol(name = "Disabled", description = "Production mode is disabled, therefore the system access is restricted.")
    /**
     * Error is separate from Disabled so a fault stays visible, yet readers should treat access as
     * restricted in this state.
     */
    val Error      = Symbol(name = "Error",    description = "Production mode in error state, by default it is assumed to be disabled.")
  }

  object Cmd extends SymbolList
  {
    override val uniqueName: String = "common.ProductionAccess.Cmd"
    val Nothing = Symbol(name = "Nothing", description = "No op")
    /**
     * Cmd has no enabling counterpart, so once production mode is disabled no symbol here can turn
     * it back on.
     */
    val Disable = Symbol(name = "Disable", description = "Disable the production mode irrevocably.")
  }
}
