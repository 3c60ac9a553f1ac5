/*
 * Shared ChildReference constants naming a channel's audible and visual alarm children, one value
 * per name.
 */
package com.renvaro.controller.common.informationmodel.constants

import com.renvaro.controller.common.informationmodel.structure.ChildReference

/**
 * Channel specific components
 */
object ChannelElements {

  val AudibleAlarmElement = ChildReference("AudibleAlarm")
  val VisualAlarmElement = ChildReference("VisualAlarm")

}
