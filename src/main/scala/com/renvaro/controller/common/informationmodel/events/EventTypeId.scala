/*
 * Wraps an event type string as a value class; the implicit ordering sorts instances by that
 * string.
 */
package com.renvaro.controller.common.informationmodel.events

final case class EventTypeId(string: String) extends AnyVal

object EventTypeId {
  implicit val typeIdOrdering: Ordering[EventTypeId] = Ordering.by(e => e.string)
}
