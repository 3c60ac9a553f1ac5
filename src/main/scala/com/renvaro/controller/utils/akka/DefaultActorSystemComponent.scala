package com.renvaro.controller.utils
package akka

import _root_.akka.actor._

/**
 * Stereotypical concrete instance of an [[ActorSystemComponent]]. Uses [[ActorSystem]]'s `apply` to set things up.
 *
 * Example usage:
 * {{{
 * trait SampleActorSystemComponent extends ActorSystemComponent with DefaultActorSystemComponent
 * }}}
 *
 * */
trait DefaultActorSystemComponent extends ActorSystemComponent {
  /**
   * See [[ActorSystemComponent!.actorSystem]]
   * */
  override final lazy val actorSystem: ActorSystem = ActorSystem()

}
