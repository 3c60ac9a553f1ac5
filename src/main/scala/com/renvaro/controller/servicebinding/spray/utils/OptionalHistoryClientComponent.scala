/*
 * Declares a mixin that requires implementers to provide an optional actor reference.
 */
package com.renvaro.controller.servicebinding.spray.utils

import akka.actor.ActorRef

trait OptionalHistoryClientComponent
{
  protected def optionalHistoryActor : Option[ActorRef]
}
