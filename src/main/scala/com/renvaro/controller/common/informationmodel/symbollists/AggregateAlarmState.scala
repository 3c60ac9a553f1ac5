/*
 * Declares the symbol list named common.AggregateAlarmState with summary alarm levels Idle, Warn
 * and Alarm, plus an Unsupported symbol.
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables._

object AggregateAlarmState extends SymbolList {
    override val uniqueName: String = "common.AggregateAlarmState"

    val Idle = Symbol("Idle", description = "No Alarm")
    val Warn = Symbol("Warn", description = "Warning")
    val Alarm = Symbol("Alarm", description = "Alarm")
    val Unsupported = Symbol("Unsupported", description = "Unsupported")

}
