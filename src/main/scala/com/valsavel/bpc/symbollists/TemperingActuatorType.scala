/*
 * Declares a two-entry symbol list that chooses, per vessel variant, between a tempering well and
 * a heating blanket and/or cooling finger.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object TemperingActuatorType extends SymbolList("The class of tempering actuator used for a specific vessel variant.") {
  val TemperingWell = Symbol("TemperingWell", "Heating and/or cooling provided by RENVARO tempering well.")
  val HeatingBlanketAndOrCoolingFinger = Symbol("HeatingBlanketAndOrCoolingFinger", "Heating and/or cooling provided by heating blanked and/or cooling finger.")
}
