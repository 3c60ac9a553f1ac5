/*
 * Mixes in a lazily built ActorSystem whose settings come from the
 * "actor-systems.<actorSystemName>" block of the loaded config; implementers supply
 * actorSystemName, which must be defined before actorSystem is first read.
 */
package com.renvaro.controller.utils.akka.remote

import akka.actor.ActorSystem
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.typesafe.config.ConfigFactory

trait AkkaRemoteComponent extends ActorSystemComponent {
  protected def actorSystemName: String

  lazy val actorSystem = {
    val rootConfig = ConfigFactory.load()
    val systemPath = s"actor-systems.$actorSystemName"
    // Only the named sub-block is passed to ActorSystem, and a missing block fails with
    // IllegalArgumentException on first access.
    val systemConfig = Option(rootConfig).filter(_.hasPath(systemPath)).map(_.getConfig(systemPath)).getOrElse {
      throw new IllegalArgumentException(s"No actor system $actorSystemName found at the config!")
    }

    ActorSystem(actorSystemName, systemConfig)
  }
}
