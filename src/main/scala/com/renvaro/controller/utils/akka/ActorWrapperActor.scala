package com.renvaro.controller.utils.akka

import akka.actor.{ Props, Actor }

/**
 * Actor that takes a Seq of Props in the constructor and creates one Actor from each Props as soon as it launches
 *
 */
class ActorWrapperActor(props: Seq[Props]) extends Actor {

  /**
   * Children are created in preStart, so a restart, which calls preStart again, recreates them.
   */
  override def preStart(): Unit = props.foreach { p ⇒
    context.actorOf(p)
  }

  /**
   * An empty map defines no cases, so every message is unhandled.
   */
  override def receive: Receive = Map.empty
}
