/*
 * Groups three separate symbol lists that describe one notification channel: the State it reports,
 * the Cmd written to control it, and its Type. Each nested list has its own uniqueName under
 * "common.NotificationChannel", so the lists stay distinct even though their symbol names look
 * alike. Type also links each channel kind to a PathElement from ChannelElements, which ties a
 * channel to its place in the model.
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.constants.ChannelElements
import com.renvaro.controller.common.informationmodel.structure.PathElement
import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
 * A single alarm channel status. Alarms should be implemented using multiple channels
 * with multiple destinations. Possible destinations are for example visual, audible.
 */
object NotificationChannel {
  /**
   * A notification channel state.
   */
  object State extends SymbolList {
    /**
     * The State and Cmd lists share near-identical names such as Suspended and Suspend, so this
     * prefix is what tells them apart.
     */
    override val uniqueName: String = "common.NotificationChannel.State"
    val Off        = Symbol(name = "Off",         description = "Notification channel is turned Off.")
    val On         = Symbol(name = "On",          description = "Notification channel is turned On.")
    val Suspended  = Symbol(name = "Suspended",   description = "Notification channel is temporarily suspended.")
    val Error      = Symbol(name = "Error",       description = "Notification channel reports an error.")
  }

  /**
   * Start/Stop a channel.
   */
  object Cmd extends SymbolList {
    override val uniqueName: String = "common.NotificationChannel.Cmd"
    /**
     * Nothing is the resting value of the command list, meaning no request is pending, so readers
     * must not treat it as an action.
     */
    val Nothing   = Symbol(name = "Nothing",    description = "No command pending")
    val Stop      = Symbol(name = "Stop",       description = "Stop the notification channel")
    val Start     = Symbol(name = "Start",      description = "Start the notification channel")
    val Suspend   = Symbol(name = "Suspend",    description = "Suspends the notification channel temporarily.")
    val StartTest = Symbol(name = "StartTest",  description = "Start test the notification channel.")
    val StopTest  = Symbol(name = "StopTest",   description = "Stop test the notification channel.")
  }

  /**
   * The type of a notification channel.
   */
  object Type extends SymbolList {
    override val uniqueName: String = "common.NotificationChannel.Type"
    val Visual  = Symbol(name = "Visual",  description = "Display a notification on the screen")
    val Audible = Symbol(name = "Audible", description = "Trigger an audible alarm")

    /**
     * The map holds exactly the two declared types, so a lookup with Visual or Audible succeeds.
     * Calling apply with any other Symbol throws NoSuchElementException, so callers should use get
     * and handle None.
     */
    val pathElementByChannel: Map[Symbol, PathElement] = Map(Audible -> ChannelElements.AudibleAlarmElement,
                                                             Visual  -> ChannelElements.VisualAlarmElement)
  }
}
