/*
 * Two modes for an analog output: driving a 0..10V voltage, or acting as a 24V supply for 0..20mA
 * sensors.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object AnalogOutputMode extends SymbolList("Analog output mode.") {

  val Voltage0to10V = Symbol("Voltage0to10V", "Voltage output with range of 0..10V.")
  val CurrentSupply = Symbol("CurrentSupply", "Supply for 0..20mA sensors with 24V/30mA drive capabilities.")

}
