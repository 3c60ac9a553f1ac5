package com.renvaro.controller.common.informationmodel
package events

/**
 * Cake pattern component trait for components using an
 * [[com.renvaro.controller.common.informationmodel.events.EventSink]].
 */
trait EventSinkComponent {
  /**
   * [[com.renvaro.controller.common.informationmodel.events.EventSink]]
   * to be used by the component.
   *
   * The event sink is an implicit member.
   */
  implicit def eventSink: EventSink
}
