/*
 * Defines the ChildReference names for the general device-information section, covering identity,
 * serial and revision fields, manuals and version data. It also builds numbered subsystem
 * references from a base name kept in SubSystemElements.
 */
package com.renvaro.controller.common.informationmodel.constants

import com.renvaro.controller.common.informationmodel.constants.device.SubSystemElements
import com.renvaro.controller.common.informationmodel.structure.ChildReference

/**
 * Each constant wraps a literal element name; the grouping blank lines only separate related
 * fields.
 */
object GeneralElements {
  val GeneralElement = ChildReference("General")
  val SerialNumberElement = ChildReference("SerialNumber")
  val SupplierModuleSerialElement = ChildReference("SupplierModuleSerial")
  val SupplierModuleIdElement = ChildReference("SupplierModuleId")
  val PcbaSerialElement = ChildReference("PcbaSerial")
  val PcbaIdElement = ChildReference("PcbaId")
  val TouchPanelIdElement = ChildReference("TouchPanelId")
  val TouchPanelLotElement = ChildReference("TouchPanelLot")
  val AiModuleIdElement = ChildReference("AiModuleId")
  val ManufacturerElement = ChildReference("Manufacturer")
  val ModelElement = ChildReference("Model")

  val DeviceManualElement = ChildReference("DeviceManual")
  val UserManualElement = ChildReference("UserManual")

  val DeviceRevisionElement = ChildReference("DeviceRevision")
  val TechnicalRevisionElement = ChildReference("TechnicalRevision")
  val SoftwareRevisionElement = ChildReference("SoftwareRevision")
  val HardwareRevisionElement = ChildReference("HardwareRevision")
  val DeviceStateElement = ChildReference("DeviceState")
  val UnitCountElement = ChildReference("UnitCount")
  val AssociatedUnitsElement = ChildReference("AssociatedUnits")
  val ClassesElement = ChildReference("Classes")
  val TouchControllerFirmwareVersionElement = ChildReference("TouchControllerFirmwareVersion")
  val ApplicationVersionElement = ChildReference("ApplicationVersion")
  val KernelVersionElement = ChildReference("KernelVersion")
  val RecentlyUsedDelayElement = ChildReference("RecentlyUsedDelay")
  val DeviceTypeNameElement = ChildReference("DeviceTypeName")
  val IncarnationNumberElement = ChildReference("IncarnationNumber")

  /**
   * Builds the name by appending the index's decimal text to
   * SubSystemElements.SubSystemElementBaseName, so index 3 yields the base name followed by "3".
   * Nothing checks the range: a negative index such as -1 appends "-1", and each call creates a
   * new ChildReference instead of reusing a cached one.
   */
  def subSystemWithIndex(index: Int): ChildReference = ChildReference(SubSystemElements.SubSystemElementBaseName + index.toString)
}
