package com.renvaro.controller.common.informationmodel.logic

/**
 * A StarterActor waits for another Actor to finish its initialization and
 * then performs an Action.
 */

import akka.actor.{PoisonPill, Actor}
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor.LifeCycleMessage

abstract class StarterActor extends Actor with AkkaLogging {

  val TriggerMessage: LifeCycleMessage
  def performAction: () => Unit

  def receive: Receive = {
    // The capitalised name makes this an equality match against TriggerMessage; a lowercase name
    // would bind and match every message.
    case TriggerMessage =>
      logger.debug(s"Triggered by ${TriggerMessage}")
      performAction()
      // Any trigger already queued before the PoisonPill still runs the action again.
      self ! PoisonPill
  }

}

class ClosureStarterActor(override val TriggerMessage: LifeCycleMessage)
                         (override val performAction: () => Unit) extends StarterActor
