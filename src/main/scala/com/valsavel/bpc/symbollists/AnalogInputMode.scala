/*
 * Lists the three modes an analog input can take: one voltage range and two current ranges, each
 * described for display.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object AnalogInputMode extends SymbolList("Analog input mode") {

  val Voltage0to10V = Symbol("Voltage0to10V", "Voltage input with range of 0..10V.")
  val Current0to20mA = Symbol("Current0to20mA", "Current input with range of 0..20mA and 500Ohm shunt resistor (maximum input current 24mA" +
    " used to signal exceptional states of operation).")
  /**
   * Differs from Current0to20mA only in its lower bound of 4mA; both share the 500 Ohm shunt and
   * the 24mA ceiling.
   */
  val Current4to20mA = Symbol("Current4to20mA", "Current input with range of 4..20mA and 500Ohm shunt resistor (maximum input current 24mA" +
    " used to signal exceptional states of operation).")

}
