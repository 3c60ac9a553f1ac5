/*
 * Symbol list of the two pump rotation directions, keeping the inherited uniqueName.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object Direction extends SymbolList("Direction of pump rotation.") {

  val CW  = Symbol("CW",  "Clockwise.")
  val CCW = Symbol("CCW", "Counterclockwise.")
}
