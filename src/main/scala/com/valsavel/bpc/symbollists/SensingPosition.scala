/*
 * Names the two positions a pressure reading can be taken from, as symbols of one list.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object SensingPosition extends SymbolList("VPC pressure measurement position.") {
  val Vessel = Symbol("Vessel", "Direct measurement of the vessel pressure.")
  val Indirect = Symbol("Indirect", "Averaging between inlet and exhaust pressure.")
}
