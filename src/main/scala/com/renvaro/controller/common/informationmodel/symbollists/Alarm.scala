/*
 * Groups two alarm symbol lists under one object: Mode, whether an alarm is absolute or relative,
 * and State, the level from Idle through low and high priority warnings to low and high priority
 * alarms.
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables._

object Alarm {
  object Mode extends SymbolList {
    override val uniqueName: String = "common.AlarmMode"

    val Absolute = Symbol("Absolute", description = "Absolute alarm")
    val Relative = Symbol("Relative", description = "Relative alarm")

  }

  /**
   * Unlike AggregateAlarmState, warnings and alarms here each come in a low and a high priority.
   */
  object State extends SymbolList {
    override val uniqueName: String = "common.AlarmState"

    val Idle = Symbol("Idle", description = "No Alarm")
    val WarnLow = Symbol("WarnLow", description = "Low priority warning")
    val WarnHigh = Symbol("WarnHigh", description = "High priority warning")
    val AlarmLow = Symbol("AlarmLow", description = "Low priority alarm")
    val AlarmHigh = Symbol("AlarmHigh", description = "High priority alarm")

  }
}
