/*
 * Lists the commands for level sensor simulation as symbols, each pairing a name with a text
 * stating its effect.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
 * Control commands for level sensor simulation.
 */
object LevelSimulatorCmd extends SymbolList("Level sensor specific setup commands.") {
  /**
   * This value does not clash with Scala's Nothing type, since values and types live in separate
   * namespaces.
   */
  val Nothing = Symbol("Nothing", "No command waiting to be processed.")
  val Stop = Symbol("Stop", "Stops the simulator and returns to normal operation mode.")
  val Start = Symbol("Start", "Starts the simulator with last known settings.")
  val StartConstant = Symbol("StartConstant", "Starts the simulator and provides a constant conductivity value with predefined offset and noise amplitudes.")
  val StartCyclical = Symbol("StartCyclical", "Starts the simulator and provides cyclical changes of the conductivity value with predefined offset, wave and noise amplitudes.")
}
