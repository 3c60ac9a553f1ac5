/*
 * Lists the temperature control states, whose symbols, unlike the sibling lists, carry names only
 * and no descriptions.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
  * Temperature control state
  */
object CtrlState extends SymbolList("Temperature control state") {
  val Off = Symbol("Off")
  val Heating = Symbol("Heating")
  val Cooling = Symbol("Cooling")
}
