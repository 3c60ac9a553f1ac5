/*
 * Provides ChildReference names for the notifications section, including its pending count and its
 * channel list.
 */
package com.renvaro.controller.common.informationmodel.constants

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object NotificationElements {
  val NotificationsElement = ChildReference("Notifications")
  val PendingCountElement = ChildReference("PendingCount")
  val ChannelsElement = ChildReference("Channels")
}
