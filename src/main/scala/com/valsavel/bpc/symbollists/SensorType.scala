/*
 * Enumerates generic sensor types by measured quantity alone, without the sensing principle that
 * SensorTechnology adds, as a symbol list of identifier and description pairs.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object SensorType extends SymbolList("Supported sensor types (subset of supported sensor-technologies).") {
  /**
   * Unknown has the same identifier and description as SensorTechnology.Unknown, though each
   * belongs to its own list.
   */
  val Unknown = Symbol("Unknown", "Sensor type is unknown.")

  val Temperature = Symbol("Temperature", "Generic temperature sensor.")

  val pH = Symbol("pH", "Generic pH sensor.")

  val DO = Symbol("DO", "Generic dissolved oxygen sensor.")

  val pCO2 = Symbol("pCO2", "Generic dissolved carbondioxide sensor.")

  val Redox = Symbol("Redox", "Generic oxygen reduction potential (ORP) sensor.")

  val Conductivity = Symbol("Conductivity", "Generic electrical conductivity sensor.")
}
