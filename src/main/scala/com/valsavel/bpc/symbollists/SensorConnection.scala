/*
 * Declares the connection states a sensor can report, as a symbol list whose five entries each
 * pair an identifier string with a description.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object SensorConnection extends SymbolList("States of PT sensor.") {
  val Unknown = Symbol("Unknown", "Unknown State.")
  val Disconnected = Symbol("Disconnected", "Sensor not connected or broken (open circuit).")
  val Connected = Symbol("Connected", "Sensor connected and plausible values read.")
  /**
   * OutOfRange means the sensor is attached but reads implausible values, unlike Disconnected or
   * ShortCircuit.
   */
  val OutOfRange = Symbol("OutOfRange", "Sensor connected, but no plausible values read.")
  val ShortCircuit = Symbol("ShortCircuit", "Sensor pins are short-circuited.")
}
