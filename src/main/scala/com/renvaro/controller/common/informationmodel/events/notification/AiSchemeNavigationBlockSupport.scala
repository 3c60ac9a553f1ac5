/*
 * Keeps one AI-scheme-navigation enabled flag together with the set of listeners that hear about
 * each change. Every public method takes the shared data out of a SyncVar, builds a replacement,
 * and puts it back, so callers on other threads wait until the slot is refilled. Listeners are
 * called while the slot is still empty, before the new data is stored. Registering a listener
 * reports the current state to it at once.
 */
package com.renvaro.controller.common.informationmodel.events.notification

import akka.actor.ActorRef

import scala.concurrent.SyncVar
import com.renvaro.controller.common.informationmodel.events.notification.AiSchemeNavigationBlockSupport.{AiSchemeData, AiSchemeNavigationChangedListener, AiSchemeNavigationState}

class AiSchemeNavigationBlockSupport {

  // take() empties the variable, so concurrent updates wait until put() stores the new data
  private[this] val aiSchemeEnabledAndListeners = new SyncVar[AiSchemeData]
  // Navigation starts enabled with no listeners, and the slot is filled before any method can
  // take() from it.
  aiSchemeEnabledAndListeners.put(new AiSchemeData(true, Set()))

  private[this] def updateEnabledFlag(enabled: Boolean): Unit = {
    val current = aiSchemeEnabledAndListeners.take()
    val newData = new AiSchemeData(enabled, current.listeners)
    // Each listener hears the new state even if it equals the old one, so blocking twice sends two
    // disabled notifications.
    current.listeners foreach (_.onAiSchemeNavigationChanged(AiSchemeNavigationState(enabled)))
    aiSchemeEnabledAndListeners.put(newData)
  }

  def blockAiSchemeNavigation(): Unit = updateEnabledFlag(enabled = false)

  def unblockAiSchemeNavigation(): Unit = updateEnabledFlag(enabled = true)

  def registerAiSchemeNavigationChangedListener(listener: AiSchemeNavigationChangedListener): Unit = {
    val current = aiSchemeEnabledAndListeners.take()
    val newData = new AiSchemeData(current.aiSchemeEnabled, current.listeners + listener)
    // The new listener learns the current flag at once instead of waiting for the next change.
    listener.onAiSchemeNavigationChanged(AiSchemeNavigationState(current.aiSchemeEnabled))
    aiSchemeEnabledAndListeners.put(newData)
  }

  def unregisterAiSchemeNavigationChangedListener(listener: AiSchemeNavigationChangedListener): Unit = {
    val current = aiSchemeEnabledAndListeners.take()
    // Removing a listener that was never registered leaves the set unchanged, and no one is
    // notified.
    val newData = new AiSchemeData(current.aiSchemeEnabled, current.listeners - listener)
    aiSchemeEnabledAndListeners.put(newData)
  }
}

object AiSchemeNavigationBlockSupport {

  private class AiSchemeData(
                              val aiSchemeEnabled: Boolean,
                              val listeners: Set[AiSchemeNavigationChangedListener]
                              )

  trait AiSchemeNavigationChangedListener {
    def onAiSchemeNavigationChanged(aiSchemeNavigationState: AiSchemeNavigationState): Unit
  }

  object AiSchemeNavigationChangedListener {
    /**
     * Each state change reaches the actor as an AiSchemeNavigationState message.
     */
    def apply(actor: ActorRef): AiSchemeNavigationChangedListener = new AiSchemeNavigationChangedListener {
      override def onAiSchemeNavigationChanged(aiSchemeNavigationState: AiSchemeNavigationState): Unit = {
        actor ! aiSchemeNavigationState
      }
    }
  }

  final case class AiSchemeNavigationState(enabled: Boolean) extends AnyVal

}
