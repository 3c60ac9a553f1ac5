/*
 * Base for event definitions. It keeps the type identifier, priority, kind, subclass and
 * notification channels given at construction, and checks while constructing that an audible
 * channel comes with a visual one. From the channels it builds the default notification data that
 * concrete definitions attach to the events they create.
 */
package com.renvaro.controller.common.informationmodel.events

import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel
import com.renvaro.controller.common.informationmodel.events.notification._
import com.renvaro.controller.common.informationmodel.symbollists.EventVisibility

/**
 * Holds default values and behaviours for common event fields that an event definition may impose.
 */
abstract class AbstractEventDefinition(
                                              typeId0: EventTypeId,
                                              priority0: Priority.Symbol = EventDefinition.defaultPriority,
                                              kind0: EventKind.Symbol = EventDefinition.defaultKind,
                                              subclass0: EventSubclass = EventDefinition.defaultSubclass,
                                              val notificationChannels: Set[NotificationChannel.Type.Symbol]  = EventDefinition.defaultNotificationChannels
                                              ) extends EventDefinition {
  // defs, not vals, so the events' definitions can read them through super
  def typeId: EventTypeId = typeId0
  def priority: Priority.Symbol = priority0
  def kind: EventKind.Symbol = kind0
  def subclass: EventSubclass = subclass0

  // Construction fails with IllegalArgumentException when the set holds Audible without Visual. A
  // set without Audible, including the empty set, passes. This runs in the constructor body, so a
  // subclass with such channels cannot be instantiated.
  require(if (notificationChannels.contains(NotificationChannel.Type.Audible)) {
    notificationChannels.contains(NotificationChannel.Type.Visual)
  } else true, "Each notification having an audible alarm must have a visual alarm.")

  /**
   * Channels {Visual} with General visibility give Some; the same channels with any other
   * visibility, or no channels with General, give None. Besides the channels, the data carries
   * false and two Nones.
   */
  def defaultNotificationDataOpt(visibility: EventVisibility.Symbol): Option[NotificationData] = if(notificationChannels.nonEmpty && (visibility == EventVisibility.General)) {
    Some(new NotificationData(false, None, None, notificationChannels))
  } else None

}
