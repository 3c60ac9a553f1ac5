package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
 * This symbol list lists the supported classes of tempering actuators.
 */
object TemperingActuatorClass extends SymbolList("Type of Tempering Actuator.") {
  /**
   * These names repeat those in TemperatureActuatorType but form a separate list without combined
   * or heating-only entries.
   */
  val TemperingWell = Symbol("TemperingWell", "Tempering Well.")
  val HeatingBlanket = Symbol("HeatingBlanket", "Heating Blanket.")
  val CoolingFinger = Symbol("CoolingFinger", "Cooling Finger.")
}
