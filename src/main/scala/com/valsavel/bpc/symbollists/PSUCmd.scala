/*
 * Names the PSU commands: Nothing for no pending command, plus stop, start and restart.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/** Commands for the PSU. */
object PSUCmd extends SymbolList("Cmd list for PSU."){

  val Nothing = Symbol("Nothing", "No command pending.")
  val Stop = Symbol("Stop", "Turn off PSU.")
  val Start = Symbol("Start", "Turn on PSU.")
  /**
   * The Restart description refers to the whole system, not only the PSU.
   */
  val Restart = Symbol("Restart", "Restart System.")
}
