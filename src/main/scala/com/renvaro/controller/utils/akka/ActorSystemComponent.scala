package com.renvaro.controller.utils.akka

import akka.actor.ActorSystem

/**
 * Exposes an Akka-ActorSystem
 *
 * Allows client code to be provided with different instances of the ActorSystem.
 * See [[ActorSystemByActorComponent]] for an implementation.
 *
 * Usage in client code:
 * {{{
 * class MyActor extends Actor {
 *   this: ActorSystemComponent =>
 *   ...
 *   actorSystem.actorOf(...)
 * }
 * }}}
 */
trait ActorSystemComponent {

  /**
   * This is an abstract def, so implementers may provide a val, as ActorSystemByActorComponent
   * does, or compute it.
   */
  def actorSystem: ActorSystem

}

object ActorSystemComponent {
  /** Config-key for configure the "akka"-'tick-duration'-parameter */
  val TickDurationKey = "akka.scheduler.tick-duration"
}
