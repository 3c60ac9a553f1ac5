/*
 * Declares the sensor communication interfaces as one symbol list, where each entry pairs a name
 * with a description and Unknown covers an undetermined interface.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
  * The communication interfaces supported by the sensors.
  */
object CommunicationInterface extends SymbolList("Supported sensor interfaces.") {
  val Unknown = Symbol("Unknown", "Interface type is unknown.")
  val Analog = Symbol("Analog", "Analog sensor interface.")
  val RS485 = Symbol("RS485", "Digital RS485 sensor interface.")
  val OneWire = Symbol("OneWire", "Digital 1-wire interface.")
}
