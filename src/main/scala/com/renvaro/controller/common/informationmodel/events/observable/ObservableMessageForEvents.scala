/*
 * Event messages: a change pairing any topic with its data, or a subscription-closed signal.
 */
package com.renvaro.controller.common.informationmodel.events.observable

trait ObservableMessageForEvents
  case class Changed[T, D](topic:T, data:D)  extends ObservableMessageForEvents
  case object SubscriptionClosed extends ObservableMessageForEvents
