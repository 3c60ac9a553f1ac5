/*
 * Lists the vessel materials a simulation can be based on, each as a named symbol with a
 * description.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object Material extends SymbolList("Simulation is based on different vessel types."){
  val PC = Symbol("PC", "Polycarbonate is the material of the BioBLU reactors.")
  val Glass= Symbol("Glass", "Glass is the material of RENVARO reactors.")
}
