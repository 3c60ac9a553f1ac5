/*
 * Immutable case classes nest into one tree for a device family: its revision history, its devices
 * built from components, and its component types, each listing messages with optional parameter
 * and notification details.
 */
package com.renvaro.controller.common.informationmodel.internalmodel.events

import com.renvaro.controller.utils.unsigned.{UShort, UInt}
import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel

object SymptomCodeElements {
  /**
   * The root of the tree; the other classes here are reached only through these three sequences.
   */
  case class DeviceFamilyElement(name : String, description : String, historyElements : Seq[HistoryElement], devices : Seq[DeviceElement], componentTypeElements : Seq[ComponentTypeElement] )
  case class ComponentElement(id : String, context : UInt, prefix : Option[String])
  case class DeviceElement(componentElements: Seq[ComponentElement], id : String, statisticId : Long, description : String)

  case class HistoryElement(version : String, modified : String, author : String, description : String)
  case class ComponentTypeElement(id : String, description : String, messageElements : Seq[MessageElement])
  /**
   * Either option may be None, so a message can carry neither a parameter nor notification
   * channels.
   */
  case class MessageElement(id : UInt, code : UInt, description : String, parameterElement : Option[ParameterElement], notificationOpt : Option[NotificationElement])
  /**
   * Unit and fractional digits are independent options; digits use an unsigned short.
   */
  case class ParameterElement(name : String, parameterType : String, engineeringUnit : Option[String], fractionalDigits : Option[UShort])
  case class NotificationElement(channels : Seq[NotificationChannel.Type.Symbol])
}
