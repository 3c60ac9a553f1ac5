/*
 * Enumerates the vessel, actuator, sensor and motor combinations, each of which the list
 * description ties to a set of predefined control parameters.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object Constellation extends SymbolList("Each Vessel-Actuator-Sensor-Motor combination is defined as one constellation with its unique naming. A constellation is associated with a set of predefined control parameter.") {
  /**
   * None means that neither a heating nor a cooling actuator is connected.
   */
  val None = Symbol("None", "No heating- or cooling-actuator connected.")
  /**
   * The three generic entries differ in whether they use cascade control and whether a cooling
   * actuator is present.
   */
  val HtrCoolNoneCascade = Symbol("HtrCoolNoneCascade", "Constellation for every undefined not cascade controlled Vessel-Actuator-Sensor-Motor combination including one heating- and one cooling-actuator.")
  val HtrCoolCascade = Symbol("HtrCoolCascade", "Constellation for every undefined cascade controlled Vessel-Actuator-Sensor-Motor combination including one heating- and one cooling-actuator.")
  val HtrCascade = Symbol("HtrCascade", "Constellation for every undefined cascade controlled Vessel-Actuator-Sensor-Motor combination including one heating-actuator and no cooling-actuator.")
  /**
   * The named setups differ by vessel volume and material, and by tempering well versus heating
   * blanket.
   */
  val DS1500 = Symbol("DS1500", "Constellation with 1.5l glass vessel with tempering well. More information under 'https://wiki.example/x/kEBQC' on confluence.")
  val BioBLU1f = Symbol("BioBLU1f", "Constellation with 1.25l PC vessel with tempering well. More information under 'https://wiki.example/x/kEBQC' on confluence.")
  val BioBLU3c = Symbol("BioBLU3c", "Constellation with 2.7l PC vessel with heating blanket. More information under 'https://wiki.example/x/kEBQC' on confluence.")
  val DR04f = Symbol("DR04f", "Constellation with 3.8l glass vessel with heating blanket. More information under 'https://wiki.example/x/kEBQC' on confluence.")
}
