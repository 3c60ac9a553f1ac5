package com.renvaro.controller.utils.akka

import com.renvaro.controller.utils.config.TypesafeNamespacedConfig
import com.renvaro.controller.utils.logging.LoggingComponent
import com.typesafe.config.Config

/**
 * Provides NamespacedConfig based on a cake-provided ActorSystem
 *
 * see: [[ActorSystemNamespacedConfig]]
 */
trait ActorSystemNamespacedConfigComponent {
  this: ActorSystemComponent with LoggingComponent ⇒

  /**
   * Provides a NamespacedConfig based on the config the ActorSystem is based on
   */
  trait ActorSystemNamespacedConfig extends TypesafeNamespacedConfig {

    /**
     * Lazy because actorSystem may be a val of a trait initialised later, which a strict val here
     * could read as null.
     */
    override protected[this] lazy val config: Config = actorSystem.settings.config

    /**
     * Uses the loggerFactory of the enclosing component rather than creating its own.
     */
    override protected[this] implicit def loggerFactory = ActorSystemNamespacedConfigComponent.this.loggerFactory
  }

}
