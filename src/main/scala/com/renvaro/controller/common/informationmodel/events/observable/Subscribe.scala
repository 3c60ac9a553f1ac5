/*
 * Wraps a topic of any type in a subscribe message for events.
 */
package com.renvaro.controller.common.informationmodel.events.observable

case class Subscribe[T](topic:T) extends ObservableMessageForEvents
