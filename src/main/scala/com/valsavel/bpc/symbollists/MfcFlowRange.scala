/*
 * Lists the flow ranges an MFC can have as named symbols, with Unknown for a range that is
 * undefined.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object MfcFlowRange extends SymbolList("MFC flow range.") {
  val Unknown = Symbol("Unknown", "Flow range undefined or unknown.")
  val Low= Symbol("Low", "Low flow range.")
  val High = Symbol("High", "High flow range.")
  val Wide = Symbol("Wide", "Wide flow range (typical as combination of a low and a high flow range MFC).")
}
