/*
 * Enumerates sensor technologies as a symbol list, pairing each measured quantity with the sensing
 * principles it can use, for example pH with potentiometric and optical variants.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object SensorTechnology extends SymbolList("Supported sensor technology.") {
  val Unknown = Symbol("Unknown", "Sensor type is unknown.")

  /**
   * The identifier strings put an underscore between quantity and principle, as in
   * Temperature_RTD, so they differ from the Scala val names; the string, not the val name, is
   * what the symbol carries.
   */
  val TemperatureRTD = Symbol("Temperature_RTD", "RTD based temperature sensor.")
  val TemperatureNTC = Symbol("Temperature_NTC", "NTC based temperature sensor.")

  val PHPotentiometric = Symbol("pH_Potentiometric", "Standard pH potentiometric sensor.")
  val PHOptical = Symbol("pH_Optical", "Optical pH sensor")

  val DOAmperometric = Symbol("DO_Amperometric", "Standard Clark-type amperometric dissolved oxygen sensor.")
  val DOOptical = Symbol("DO_Optical", "Optical dissolved oxygen sensor.")

  val PCO2Potentiometric = Symbol("pCO2_Potentiometric", "Severinghaus principle based dissolved carbondioxide sensor.")
  val PCO2Optical = Symbol("pCO2_Optical", "Optical dissolved carbondioxide sensor.")
  val PCO2IR = Symbol("pCO2_IR", "Infrared absorption based dissolved carbondioxide sensor.")

  val RedoxPotentiometric = Symbol("Redox_Potentiometric", "Standard oxygen reduction potential (ORP) sensor.")
}
