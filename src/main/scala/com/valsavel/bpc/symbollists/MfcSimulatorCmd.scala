/*
 * Lists the simulator commands an MFC can receive as named symbols with descriptions, where
 * Nothing marks that no command is pending.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object MfcSimulatorCmd extends SymbolList("MFC specific simulator commands.") {
  val Nothing = Symbol("Nothing", "No command waiting to be processed.")
  val Stop = Symbol("Stop", "Stops the simulator and returns to normal operation mode.")
  val Start = Symbol("Start", "Starts the simulator with last known settings.")
}
