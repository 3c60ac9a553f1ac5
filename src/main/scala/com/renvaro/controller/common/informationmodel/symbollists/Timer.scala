/*
 * Groups the four symbol lists a timer uses: external commands, run states, trigger moments and
 * display mode. Each nested object is a separate list with its own uniqueName under common.Timer,
 * except TimerDisplayMode, which is named common.TimerDisplayMode.
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object Timer {

  object CmdExt extends SymbolList {
    override val uniqueName: String = "common.Timer.CmdExt"

    /**
     * Nothing is the value meaning no command is pending, distinct from the four actual commands.
     */
    val Nothing = Symbol("Nothing", "No command pending")
    val Stop    = Symbol("Stop",    "Stop the function")
    val Start   = Symbol("Start",   "Start the function")
    val Pause   = Symbol("Pause",   "Pause the timer")
    val Reset   = Symbol("Reset",   "Reset the timer")
  }

  object State extends SymbolList {
    override val uniqueName: String = "common.Timer.State"

    val Idle     = Symbol("Idle"    ,"Timer is idle")
    val Waiting  = Symbol("Waiting" ,"Timer is waiting")
    val Running  = Symbol("Running" ,"Timer is running")
    val Paused   = Symbol("Paused"  ,"Timer is paused")
    val Finished = Symbol("Finished","Timer is finished")
  }

  object Trigger extends SymbolList {
    override val uniqueName: String = "common.Timer.Trigger"

    /**
     * AtStart ties the timer to unit start, AtSetpoint to reaching the setpoint.
     */
    val AtStart    = Symbol("AtStart",    "Timer is triggered at unit start")
    val AtSetpoint = Symbol("AtSetpoint", "Timer is triggered at SetPoint")
  }

  object TimerDisplayMode extends SymbolList {
    override val uniqueName: String = "common.TimerDisplayMode"

    val Up = Symbol("Up", "Timer's PV is counting up from a duration of 'ZERO' to the SP.")
    /**
     * Down changes only presentation: with SP of 10 minutes and PV of 3 minutes, the UI shows 7
     * minutes instead of 3.
     */
    val Down = Symbol("Down", "In the UI, the value to be presented is SP \u2013 PV instead of PV.")
  }
}
