/*
 * Lists pump drawer states as SymbolList symbols, each pairing an identifier spelled like its val
 * name with a description sentence.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/** State of pump drawer. */
object PumpState extends SymbolList("State of pump drawer.") {
  val Unknown       = Symbol("Unknown", "Unknown pump state.")
  val Off           = Symbol("Off", "Pump is off.")
  val Idle          = Symbol("Idle", "Pump is in idle state.")
  /**
   * Continuous and Pulse are the two working modes, while Idle and Off mean the pump is not
   * working.
   */
  val Continuous    = Symbol("Continuous", "Pump is working in continuous state.")
  val Pulse         = Symbol("Pulse", "Pump is working in pulse state.")
  val Error         = Symbol("Error", "Pump is error state.")
}
