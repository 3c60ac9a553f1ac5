package com.renvaro.controller.common.informationmodel.binding

import akka.actor.Actor
import akka.actor.Actor.Receive
import com.renvaro.controller.utils.logging.{Logging, LoggingComponent}
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.messages.PathNotFoundException
import com.renvaro.controller.utils.akka.ActorNamespacedConfigComponent

import com.renvaro.controller.common.informationmodel.binding.InboundVariablesActorWithLifeCycle.Rebind

object InboundVariablesActorWithLifeCycle {
  /**
   * Sent only to self by the scheduler in postRestart.
   */
  case object Rebind
}

/**
 * Actor with inbound variable bindings that retries binding after a missing path
 * and releases its bindings when it stops or restarts.
 */
abstract class InboundVariablesActorWithLifeCycle extends Actor with InboundVariablesSupport
                                                  with ActorNamespacedConfigComponent
                                                  with InformationmodelConfigComponent {
  this: LoggingComponent with Logging =>

  /**
   * Whether data changes performed by this actor are reported back to it.
   */
  val includeOwnChanges: Boolean

  object informationmodelConfig extends InformationmodelConfig with ActorNamespacedConfig

  override def postRestart(reason: Throwable) = {
    super.postRestart(reason)
    reason match {
      case _: PathNotFoundException =>
        // In order to avoid a resonance catastrophe, we have to wait some time before trying again
        logger.debug("A path is missing for a mandatory binding: " + reason +
          ". Schedule retry in " + informationmodelConfig.duration.bindingSupportRebindDelay + " ...")
        // Rebind arrives once, after bindingSupportRebindDelay; discardOld = false keeps the
        // normal behaviour on the stack so unbecome() can return to it.
        context.system.scheduler.scheduleOnce(informationmodelConfig.duration.bindingSupportRebindDelay,
          self, Rebind)(context.dispatcher)
        // Behave like dead while waiting for a retry (to make this actor deaf for all other incoming messages)
        context.become(delayedRebind, discardOld = false)
      // Stopping here also triggers postStop, which removes the bindings through cleanup().
      case _ =>
        // We shouldn't heal ourselves, so just die right here instead of waiting for the supervisor...
        context.stop(self)
    }
  }

  /**
   * Only Rebind matches here, so every other message is unhandled until the retry has run and
   * unbecome() restores the previous behaviour.
   */
  private[this] def delayedRebind: Receive = {
    case Rebind =>
      // Perform the delayed initialization...
      replaceAllBoundVariables(boundVariables)
      // ... and wake up from the dead again !!!
      context.unbecome()
  }

  override def postStop() = {
    super.postStop()
    cleanup()
  }

  /**
   * Bindings are removed before the restart, so postRestart and delayedRebind start without stale
   * ones.
   */
  override def preRestart(reason: Throwable, message: Option[Any]) = {
    super.preRestart(reason, message)
    cleanup()
  }

  /**
   * Removes the bindings of all initially bound variables.
   */
  protected def cleanup() = {
    removeBinding(initialBoundVariables map (_.binding))
  }
}
