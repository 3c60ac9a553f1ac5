/*
 * Lists the pump drawer types as symbols; Unknown is kept apart from None, meaning no pump is
 * connected, and inside this object None refers to that symbol.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object PumpType extends SymbolList("Types of supported pump drawers.") {

  val Unknown = Symbol("Unknown", "Unknown pump type.")
  val None = Symbol("None", "No pump connected.")
  val SmallPump = Symbol("SmallPump", "Small pump drawer.")
  val BigPump = Symbol("BigPump", "Big pump drawer.")

}
