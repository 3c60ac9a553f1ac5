package com.renvaro.controller.common.informationmodel
package events

/**
 * Type used to subclassify events within an event kind.
 *
 * Within an event kind, this defines the type of the event.  This is
 * useful when events of the same kind need to be subclassified.
 */
final case class EventSubclass(string: String) extends AnyVal

/**
 * Equality compares the string, so EventSubclass("value-alarm") equals ValueAlarm. Changing a
 * string breaks such matches.
 */
object EventSubclass {
  val Unspecified = EventSubclass("unspecified")
  val ValueChanged = EventSubclass("value-changed")
  val ValueAlarm = EventSubclass("value-alarm")
  val FunctionState = EventSubclass("function-state")
  val EnabledState = EventSubclass("enabled-state")
}
