/*
 * Wraps a Long sequence number as an event id without boxing, with -1 marking an unassigned id.
 * from rejects negative numbers, so only Unassigned can hold -1, and ids are ordered by their
 * number.
 */
package com.renvaro.controller.common.informationmodel.events

class EventId private (val sequenceNumber: Long) extends AnyVal {
  def toOption: Option[EventId] = if (this.isUnassigned) None else Some(this)
  def isUnassigned: Boolean = this == EventId.Unassigned
  def isAssigned: Boolean = !isUnassigned

  override def toString(): String = if (isAssigned) sequenceNumber.toString else "?"
}

object EventId {

  val Unassigned = new EventId(-1)

  def from(sequenceNumber: Long): EventId = {
    require(sequenceNumber >= 0, "Sequence number must be positive")
    new EventId(sequenceNumber)
  }

  implicit val eventIdOrdering: Ordering[EventId] =
    Ordering.by[EventId, Long](_.sequenceNumber)
}
