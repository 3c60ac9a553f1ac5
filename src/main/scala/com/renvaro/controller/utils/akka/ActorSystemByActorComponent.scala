package com.renvaro.controller.utils.akka

import akka.actor.{ActorSystem, Actor}

/**
 * Implementation of ActorSystemComponent, based on an Actor-Instance
 *
 * @example {{{
 *   class MyActor extends Actor with ActorSystemByActorComponent {
 *     ...
 *     actorSystem.registerOnTermination()
 *   }
 * }}}
 */
trait ActorSystemByActorComponent extends ActorSystemComponent {
  this: Actor ⇒
  /**
   * Read once at construction, where context is valid because the self-type requires an Actor.
   */
  final val actorSystem: ActorSystem = context.system
}
