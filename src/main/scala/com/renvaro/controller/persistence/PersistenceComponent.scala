/*
 * Gives components a persistence actor and shutdown hook, plus Flush/Flushed messages.
 */
package com.renvaro.controller.persistence

import akka.actor.ActorRef

trait PersistenceComponent {
  protected[this] def persistenceActor: ActorRef

  def shutdown(): Unit
}

object PersistenceComponent {
  case object Flush
  case object Flushed
}
