/*
 * Defines the event priority levels as one symbol list, each symbol pairing a short name with a
 * human-readable description, from Info through Notice, Warn and Alarm up to Error.
 */
package com.renvaro.controller.common.informationmodel.events

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object Priority extends SymbolList {
  override val uniqueName: String = "common.events.Priority"
  val Info = Symbol("Info", "Informational Event")
  val Notice = Symbol("Notice", "Notice event, a positive/successful process or system specific event occurred.")
  val Warn = Symbol("Warn", "Warning Event, human attention might be required.")
  val Alarm = Symbol("Alarm", "Alarm event")
  val Error = Symbol("Error", "Error event, there is a technical problem that needs human attention.")

}
