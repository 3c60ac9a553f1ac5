/*
 * Antifoam sub-states where Off, Idle and Error mirror the generic states, while Active and Pause
 * split operation into applying the formula and waiting out the refractory period.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object AntifoamState extends SymbolList("Antifoam specific sub-states.") {
  val Off = Symbol("Off", "Corresponds to generic state 'Off'.")
  val Idle = Symbol("Idle", "Corresponds to generic state 'Idle'.")
  val Active = Symbol("Active", "Antifoam formula is applied")
  val Pause = Symbol("Pause", "Waiting for end of refractory period.")
  val Error = Symbol("Error", "Corresponds to generic state 'Error'.")
}
