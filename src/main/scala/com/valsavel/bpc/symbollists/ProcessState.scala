/*
 * Extends the unit state for BPC with seven symbols: Idle, Setup, Conditioning, Running, Paused,
 * Finished and Error.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/** Unit states for BPC. */
object ProcessState extends SymbolList("Extended unit state for BPC.") {
  val Idle = Symbol("Idle", "Unit is idle, unit can be set up at any time.")
  /**
   * Setup and Conditioning both allow calibration; they differ only in whether functions are
   * enabled.
   */
  val Setup = Symbol("Setup", "Unit can be prepared, functions are not yet enabled. Calibration possible.")
  val Conditioning = Symbol("Conditioning", "Unit can be prepared, functions are enabled. Calibration possible.")
  val Running = Symbol("Running", "Biological process engaged. Functions enabled.")
  val Paused = Symbol("Paused", "Process paused.")
  val Finished = Symbol("Finished", "Process finished.")
  val Error = Symbol("Error", "Unit in Error state.")
}
