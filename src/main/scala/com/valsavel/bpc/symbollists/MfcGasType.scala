/*
 * Lists the gas types at an MFC inlet as named symbols, with Unknown for a gas type that is
 * undefined.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
 * Gas-types at inlet of MFCs.
 *
 */
object MfcGasType  extends SymbolList("Gas-type at input.") {
  val Unknown = Symbol("Unknown", "Gas-type undefined or unknown.")
  val N2 = Symbol("N2", "Nitrogen.")
  val Air = Symbol("Air", "Compressed air.")
  val O2 = Symbol("O2", "Oxygen.")
  val CO2 = Symbol("CO2", "Carbondioxide.")
}
