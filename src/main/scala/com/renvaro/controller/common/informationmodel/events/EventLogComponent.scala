/*
 * Mixin that requires the ActorRef of the event log actor.
 */
package com.renvaro.controller.common.informationmodel.events

import akka.actor.ActorRef

trait EventLogComponent {

  def eventLogActor: ActorRef

}
