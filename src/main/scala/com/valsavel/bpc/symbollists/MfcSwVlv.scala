/*
 * Enumerates the active switching valve with one gas per symbol, and None means all valves are
 * closed.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object MfcSwVlv extends SymbolList("Active selection of switching valve.") {
  /**
   * Inside this object, None names this symbol and hides Scala's Option None.
   */
  val None = Symbol("None", "All switching valves closed.")
  val N2 = Symbol("N2", "Nitrogen switching valve open.")
  val Air = Symbol("Air", "Compressed air switching valve open.")
  val O2 = Symbol("O2", "Oxygen switching valve open.")
  val CO2 = Symbol("CO2", "Carbondioxide switching valve open.")
}
