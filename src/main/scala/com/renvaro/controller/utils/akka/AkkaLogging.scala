package com.renvaro.controller.utils.akka

import akka.actor.Actor
import com.renvaro.controller.utils.logging.{ Logger, Logging }

/**
 * Akka-based Implementation of the [[Logging]] Trait.
 *
 * usage:
 * {{{
 * class MyActor extends Actor with AkkaLogging {
 *   ...
 *   logger.debug("yeah!")
 * }
 * }}}
 */
trait AkkaLogging extends AkkaLoggingComponent with Logging with ActorSystemByActorComponent {
  this: Actor ⇒

  /**
   * Built once per actor instance, passing the actor itself to loggerFactory.
   */
  override protected[this] val logger: Logger = loggerFactory(this)

}
