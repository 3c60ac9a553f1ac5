/*
 * Wraps a topic of any type in an unsubscribe message for events.
 */
package com.renvaro.controller.common.informationmodel.events.observable

case class Unsubscribe[T](topic:T) extends ObservableMessageForEvents
