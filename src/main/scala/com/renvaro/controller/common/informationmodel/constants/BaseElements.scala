/*
 * Holds general child names shared across the information model, such as item name, devices,
 * units, class, network and event log. Besides the fixed ChildReference constants, it offers two
 * helpers that turn a number, optionally prefixed, into a child name for numbered entries.
 */
package com.renvaro.controller.common.informationmodel.constants

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object BaseElements {

  val FirstSuffix = "First"
  val LastSuffix = "Last"
  /**
   * UnitElement is built from this base string rather than from a literal, so changing the string
   * renames that element too.
   */
  val UnitElementsBaseName = "Unit"

  val ItemNameElement : ChildReference = ChildReference("ItemName")
  val NameElement : ChildReference = ChildReference("Name")
  val DevicesElement : ChildReference = ChildReference("Devices")
  val DeviceElement : ChildReference = ChildReference("Device")
  val UnitElement : ChildReference = ChildReference(UnitElementsBaseName)
  val UnitsElement : ChildReference = ChildReference("Units")
  val ClassElement : ChildReference = ChildReference("Class")
  val InternalElement : ChildReference = ChildReference("Internal")
  val ModbusRtuElement : ChildReference = ChildReference("ModbusRTU")
  val PathElement : ChildReference = ChildReference("Path")
  val DomainVersionElement : ChildReference = ChildReference("DomainVersion")
  val CmdCreateElement : ChildReference = ChildReference("CmdCreate")
  val CmdRemoveElement : ChildReference = ChildReference("CmdRemove")
  val GeneralElementName : ChildReference = ChildReference("General")
  val UserInterfaceElement : ChildReference = ChildReference("UserInterface")
  val NetworkElement : ChildReference = ChildReference("Network")
  val EventLogElement : ChildReference = ChildReference("EventLog")
  val CleanModeStateElement : ChildReference = ChildReference("CleanModeState")
  val IdElement : ChildReference = ChildReference("Id")
  /**
   * IdElement and IDElement are built from strings that differ only in letter case, so they are
   * separate names and cannot be swapped for each other.
   */
  val IDElement : ChildReference = ChildReference("ID")
  val IncarnationIdElement : ChildReference = ChildReference("IncarnationId")
  val EAIVersionElement : ChildReference = ChildReference("EAIVersion")

  def numberedElement(number : Int): ChildReference = ChildReference(number.toString)

  /**
   * The prefix goes before the number with no separator: numberedElement(3, "Device") gives
   * ChildReference("Device3"), and the one-argument form gives just "3".
   */
  def numberedElement(number: Int, prefix: String): ChildReference = ChildReference(prefix+number.toString)
}
