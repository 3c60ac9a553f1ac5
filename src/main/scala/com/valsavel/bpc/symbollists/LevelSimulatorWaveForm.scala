/*
 * Lists the wave-forms a level sensor simulation can use, as symbols that each pair a name with a
 * short description.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
 * Wave-form types for level sensor simulation.
 */
object LevelSimulatorWaveForm extends SymbolList("Level sensor specific simulator wave-forms.") {
  val Sine = Symbol("Sine", "Sinusodial wave-form.")
  val Triangle = Symbol("Triangle", "Triangluar wave-form.")
  val Rectangle = Symbol("Rectangle", "Rectangular wave-form.")
  val Constant = Symbol("Constant", "Constant value.")
}
