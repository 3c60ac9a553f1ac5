/*
 * Bundles a constellation with optional heating and cooling actuator classes and its
 * minimum-temperature calculation, and renders them as readable text.
 */
package com.valsavel.bpc.vvs.api

import com.valsavel.bpc.symbollists.{Constellation, TemperingActuatorClass}

case class TemperingConstellation(constellation: Constellation.Symbol, heaterClassOpt: Option[TemperingActuatorClass.Symbol], coolingClassOpt: Option[TemperingActuatorClass.Symbol], minimumTemperatureCalculation: MinimumTemperatureCalculation) {
  override def toString: String = {
    // Absent classes print "No Heater" or "No Cooling"; present ones print their symbol name after
    // the prefix.
    val h = heaterClassOpt.fold("No Heater")((x) => "Heating with " + x.name)
    val c = coolingClassOpt.fold("No Cooling")((x) => "Cooling with " + x.name)
    "TemperingConstellation(" + constellation.name + ": " + h + ", " + c + ", " + minimumTemperatureCalculation + ")"
  }
}
