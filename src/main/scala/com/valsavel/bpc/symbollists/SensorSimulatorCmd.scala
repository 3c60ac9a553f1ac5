/*
 * Lists the commands that drive a sensor simulator, as a symbol list where each entry pairs an
 * identifier string with a description.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object SensorSimulatorCmd extends SymbolList("Level sensor specific setup commands.") {
  /**
   * Nothing marks that no command is pending, which is distinct from Stop, a command that ends
   * simulation.
   */
  val Nothing = Symbol("Nothing", "No command waiting to be processed.")
  val Stop = Symbol("Stop", "Stops the simulator and returns to normal operation mode.")
  val Start = Symbol("Start", "Starts the simulator with last known settings.")
  val StartConstant = Symbol("StartConstant", "Starts the simulator and provides a constant sensor signal with predefined offset and noise amplitudes.")
  val StartCyclical = Symbol("StartCyclical", "Starts the simulator and provides cyclical changes of the sensor signal with predefined offset, wave and noise amplitudes.")
}
