/*
 * Enumerates the wave-forms a sensor simulator can produce, each symbol pairing an identifier
 * string with a description.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object SensorSimulatorWaveForm extends SymbolList("Sensor specific simulator wave-forms.") {
  val Sine = Symbol("Sine", "Sinusodial wave-form.")
  val Triangle = Symbol("Triangle", "Triangluar wave-form.")
  val Rectangle = Symbol("Rectangle", "Rectangular wave-form.")
  val Constant = Symbol("Constant", "Constant value.")
}
