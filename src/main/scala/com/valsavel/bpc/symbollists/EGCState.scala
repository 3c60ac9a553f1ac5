/*
 * Refines the generic Off, On and Error states for EGC: Off and Error map one to one, while
 * Cooling and Deicing both fall within generic On.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object EGCState extends SymbolList("EGC specific sub-states.") {
  val Off      = Symbol("Off",      "Corresponds to generic state 'Off'.")
  val Cooling  = Symbol("Cooling",  "Cooling sub-state within generic state 'On'.")
  val Deicing  = Symbol("Deicing",  "Deicing sub-state within generic state 'On'.")
  val Error    = Symbol("Error",    "Corresponds to generic state 'Error'.")
}
