/*
 * Chooses how the pump is driven; each mode's description names the setpoint that mode uses: FSP,
 * VSP or NSP.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object DispenseMode extends SymbolList("Pump control mode."){
  val Flow   = Symbol("Flow",   "Use FSP to set a flow speed.")
  val Volume = Symbol("Volume", "Use VSP to process a defined volume.")
  val Speed  = Symbol("Speed",  "Use NSP to set pump's rotational speed.")
}
