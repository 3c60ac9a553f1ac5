/*
 * Groups the lid symbol lists: Cmd holds lid commands, including the no-op Nothing, and State
 * holds the lid's condition. They are keyed "common.LidCmd" and "common.LidState".
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object Lid {

  object Cmd extends SymbolList {
    override val uniqueName: String = "common.LidCmd"

    val Nothing = Symbol("Nothing", "No op")
    val Open = Symbol("Open", "Open the lid")
    val Close = Symbol("Close", "Close the lid")
    /**
     * Lock and Unlock refer to the lid or door, and they pair with the Locked state below.
     */
    val Lock = Symbol("Lock", "Lock the lid/door.")
    val Unlock = Symbol("Unlock", "Unlock the lid/door.")
  }

  object State extends SymbolList {
    override val uniqueName: String = "common.LidState"

    val Opened = Symbol("Opened", "Lid is open")
    val Closed = Symbol("Closed", "Lid is closed")
    val Locked = Symbol("Locked", "Lid is locked")
  }
}
