/*
 * Gives an actor a TypesafeNamespacedConfig that reads its Config from the actor system's settings
 * and takes its logger factory from the enclosing LoggingComponent.
 */
package com.renvaro.controller.utils.akka

import akka.actor.Actor
import com.renvaro.controller.utils.config.TypesafeNamespacedConfig
import com.renvaro.controller.utils.logging.LoggingComponent
import com.typesafe.config.Config

/**
 * provides a NamespacedConfig based on Context.system.settings.config
 */
trait ActorNamespacedConfigComponent {
  // The self-type makes context and loggerFactory reachable from the inner trait.
  this: Actor with LoggingComponent ⇒

  trait ActorNamespacedConfig extends TypesafeNamespacedConfig {

    /**
     * Lazy, so the system config is read on first access rather than while the trait initialises.
     */
    override protected[this] lazy val config: Config = context.system.settings.config

    /**
     * The qualified this picks the outer loggerFactory; an unqualified call would resolve to this
     * override and recurse.
     */
    override protected[this] implicit def loggerFactory = ActorNamespacedConfigComponent.this.loggerFactory
  }

}
