/*
 * Declares an actor reference for persistence scheduling and its flush-request message.
 */
package com.renvaro.controller.persistence

import akka.actor.ActorRef

trait PersistenceSchedulerComponent {

  protected def persistenceScheduler: ActorRef

  sealed trait PSEvent
  case object RequestFlush extends PSEvent


}
