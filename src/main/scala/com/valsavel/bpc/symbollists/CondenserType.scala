/*
 * Names the two condenser kinds, liquid and electric, as described symbols in a single list.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
  * Condenser type, either liquid or electric
  */
object CondenserType extends SymbolList("Condenser type, either liquid or electric") {
  val Liquid = Symbol("Liquid", "The liquid condenser type.")
  val Electric = Symbol("Electric", "The electric condenser type.")
}
