/*
 * Defines eight symbols named common.UnitState for a unit's lifecycle: off, idle, preparing,
 * running manually or automatically, paused, done and error. The descriptions separate states
 * where the main functionality is engaged from those where it is not.
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object UnitState extends SymbolList {

  override val uniqueName: String = "common.UnitState"

  /**
   * Off differs from Idle only in readiness: Idle can be engaged at any time, Off cannot be
   * engaged immediately.
   */
  val Off                = Symbol("Off", "Unit is present, but main functionality is turned off and cannot be immediately engaged.")
  val Idle               = Symbol("Idle", "Unit is idle, main functionality can be engaged an any time.")
  val Done               = Symbol("Done", "Unit is done with processing a task and may have results.")
  /**
   * The two running states differ only in who engaged the function, a user or an automated
   * process.
   */
  val ManuallyRunning    = Symbol("ManuallyRunning", "Unit's main functionality is engaged (through user interaction).")
  val AutomaticallyRunning = Symbol("AutomaticallyRunning", "Unit's main functionality is engaged (through an automated process, e.g., a program).")
  val Paused  						= Symbol("Paused", "Unit has been temporarily suspended and is waiting to be resumed, main functionality is not engaged.")
  val Error              = Symbol("Error", "Unit's main functionality cannot be engaged because of an error.")
  val Preparing          = Symbol("Preparing", "Unit is preparing.")
}
