/*
 * Three symbols named common.SupplyState classify a supply as Good, Low or High; nothing here
 * orders or combines them.
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object SupplyState extends SymbolList {

  override val uniqueName: String = "common.SupplyState"

  val Good = Symbol("Good", "Good supply state")
  val Low  = Symbol("Low",  "Low supply state")
  val High = Symbol("High", "High supply state")
}
