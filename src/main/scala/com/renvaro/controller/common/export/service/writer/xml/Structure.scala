/*
 * Holds the event log the XML writer reads, as a function returning an event iterator.
 */
package com.renvaro.controller.common.export.service.writer.xml

import com.renvaro.controller.common.informationmodel.events.Event

object Structure {
  private[export] case class EventLog(eventIteratorGetter: () => Iterator[Event])
}
