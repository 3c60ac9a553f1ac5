/*
 * Declares the symbol list of supported temperature actuator combinations, with one Symbol per
 * option whose name string matches its val.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
 * This symbol list lists the supported type of temperature actuators.
 */
object TemperatureActuatorType extends SymbolList("Type of supported temperature actuator combinations.") {
  val TemperingWell = Symbol("TemperingWell", "Tempering Well.")
  val TemperingWellHeatingOnly = Symbol("TemperingWellHeatingOnly", "Tempering Well with only heating.")
  val HeatingBlanket = Symbol("HeatingBlanket", "Heating Blanket.")
  val CoolingFinger = Symbol("CoolingFinger", "Cooling Finger.")
  /**
   * Covers the HeatingBlanket and CoolingFinger pair as one combined entry.
   */
  val HeatingCooling = Symbol("HeatingCooling", "Both Heating Blanket and Cooling Finger.")
}
