/*
 * Builds fixed tree paths into the device information model by joining elements from BaseElements,
 * GeneralElements and the device element objects with the Path `/` operator. Most paths are vals
 * that extend a parent path val declared above them. A Scala object initializes its vals in
 * declaration order, so a parent must be declared before any path that uses it. The defs build
 * paths that depend on a caller-given device path, device reference or contact index.
 */
package com.renvaro.controller.common.informationmodel.constants

import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.constants.BaseElements._
import com.renvaro.controller.common.informationmodel.constants.device.{MaintenanceMonitorElements, LocationElements, ContactElements}
import GeneralElements._

object DeviceBranch {

  /**
   * Root of the General branch. Each General*Path below appends one element to it; for example,
   * GeneralSerialNumberPath is GeneralPath followed by SerialNumberElement.
   */
  val GeneralPath = GeneralElementName.toPath
  val GeneralSerialNumberPath = GeneralPath / SerialNumberElement
  val GeneralManufacturerPath = GeneralPath / ManufacturerElement
  val GeneralModelPath = GeneralPath / ModelElement
  val GeneralDeviceManualPath = GeneralPath / DeviceManualElement
  val GeneralUserManualPath = GeneralPath / UserManualElement
  val GeneralDeviceRevisionPath = GeneralPath / DeviceRevisionElement
  val GeneralSoftwareRevisionPath = GeneralPath / SoftwareRevisionElement
  val GeneralHardwareRevisionPath = GeneralPath / HardwareRevisionElement
  val GeneralDeviceStatePath = GeneralPath / DeviceStateElement
  val GeneralUnitCountPath = GeneralPath / UnitCountElement

  /**
   * The Location paths nest two levels deep. The physical and geographical sub-branches each
   * extend this root, and their leaf paths extend the sub-branch, so each leaf is three elements
   * deep.
   */
  val LocationPath = LocationElements.LocationElement.toPath

  val LocationPhysicalLocationPath = LocationPath / LocationElements.PhysicalLocationElement
  val LocationPhysicalCPath = LocationPhysicalLocationPath / LocationElements.PhysicalElements.CElement
  val LocationPhysicalSTPath = LocationPhysicalLocationPath / LocationElements.PhysicalElements.STElement
  val LocationPhysicalLPath = LocationPhysicalLocationPath / LocationElements.PhysicalElements.LElement
  val LocationPhysicalPostalCodePath = LocationPhysicalLocationPath / LocationElements.PhysicalElements.PostalCodeElement
  val LocationPhysicalStreet1Path = LocationPhysicalLocationPath / LocationElements.PhysicalElements.Street1Element
  val LocationPhysicalStreet2Path = LocationPhysicalLocationPath / LocationElements.PhysicalElements.Street2Element
  val LocationPhysicalOPath = LocationPhysicalLocationPath / LocationElements.PhysicalElements.OElement
  val LocationPhysicalSitePath = LocationPhysicalLocationPath / LocationElements.PhysicalElements.SiteElement
  val LocationPhysicalBuildingPath = LocationPhysicalLocationPath / LocationElements.PhysicalElements.BuildingElement
  val LocationPhysicalRoomPath = LocationPhysicalLocationPath / LocationElements.PhysicalElements.RoomElement
  val LocationPhysicalPositionPath = LocationPhysicalLocationPath / LocationElements.PhysicalElements.PositionElement

  val LocationGeograhicalPath = LocationPath / LocationElements.GeographicalElement
  val LocationGeograhicalLatitudePath = LocationGeograhicalPath / LocationElements.GeographicalElements.LatitudeElement
  val LocationGeograhicalLongitudePath = LocationGeograhicalPath / LocationElements.GeographicalElements.LongitudeElement
  val LocationGeograhicalAltitudePath = LocationGeograhicalPath / LocationElements.GeographicalElements.AltitudeElement
  val LocationGeograhicalAzimuthPath = LocationGeograhicalPath / LocationElements.GeographicalElements.AzimuthElement

  /**
   * Each of these maintenance-monitor paths is a one-element root made by toPath. The
   * Maintenance*Path vals below nest some of the same elements under MaintenanceInformationPath
   * instead, so TotalOperationTimePath and MaintenanceTotalOperationTimePath address different
   * nodes.
   */
  val WearMarginPath = MaintenanceMonitorElements.WearMarginElement.toPath
  val TotalOperationTimePath = MaintenanceMonitorElements.TotalOperationTimeElement.toPath
  val NextMaintenanceOperationTimePath = MaintenanceMonitorElements.NextMaintenanceOperationTimeElement.toPath
  val LastMaintenanceOperationTimePath = MaintenanceMonitorElements.LastMaintenanceOperationTimeElement.toPath
  val TotalOperationCyclesPath = MaintenanceMonitorElements.TotalOperationCyclesElement.toPath
  val NextMaintenanceOperationCyclesPath = MaintenanceMonitorElements.NextMaintenanceOperationCyclesElement.toPath
  val LastMaintenanceOperationCyclesPath = MaintenanceMonitorElements.LastMaintenanceOperationCyclesElement.toPath
  val MaintenanceInformationPath = MaintenanceMonitorElements.MaintenanceInformationElement.toPath
  val MaintenanceTotalOperationTimePath = MaintenanceInformationPath / MaintenanceMonitorElements.TotalOperationTimeElement
  val MaintenanceLastDatePath = MaintenanceInformationPath / MaintenanceMonitorElements.LastDateElement
  val MaintenanceNextDatePath = MaintenanceInformationPath / MaintenanceMonitorElements.NextDateElement
  val MaintenanceNextOperationTimePath = MaintenanceInformationPath / MaintenanceMonitorElements.NextMaintenanceOperationTimeElement
  val MaintenanceTotalOperationCyclesPath = MaintenanceInformationPath / MaintenanceMonitorElements.TotalOperationCyclesElement
  val MaintenanceNextOperationCyclesPath = MaintenanceInformationPath / MaintenanceMonitorElements.NextMaintenanceOperationCyclesElement

  /**
   * The default device reference, numbered 1. It is the value defaultPrimaryUtcOffsetPath passes
   * as the device element.
   */
  val defaultPrimaryDeviceElement: ChildReference = numberedElement(1)

  /**
   * Appends a fixed suffix to any device path given: the internal element, the Modbus RTU element,
   * then two numbered elements, both set to 1.
   */
  def defaultInternalPath(devicePath: Path): Path = devicePath / InternalElement / ModbusRtuElement / numberedElement(1) / numberedElement(1)

  /**
   * Starts at DevicesElement rather than at a caller-given path. The device reference picks the
   * child beneath it, and the time and current-UTC-offset elements follow.
   */
  def defaultUtcOffsetPath(deviceElement: ChildReference): Path = DevicesElement / deviceElement / DateTimeElements.TimeElement / DateTimeElements.CurrentOffsetUTCElement

  /**
   * Because this is a def, it rebuilds the path on each call. The result equals
   * defaultUtcOffsetPath(numberedElement(1)).
   */
  def defaultPrimaryUtcOffsetPath: Path = defaultUtcOffsetPath(defaultPrimaryDeviceElement)

  /**
   * Root of the contacts branch. The ordering path is a direct child of it, while individual
   * contacts sit one level deeper, under a nested contacts element.
   */
  val ContactsPath: Path = ContactElements.ContactsElement.toPath
  val ContactsOrderingPath: Path = ContactsPath / ContactElements.OrderingElement

  /**
   * The index goes to numberedElement unchecked. For example, index 2 yields the contacts root,
   * the contacts element, numbered element 2, then the name element. The other contact functions
   * below differ only in their last element.
   */
  def ContactNamePath(index: Int): Path = ContactsPath / ContactElements.ContactsElement / numberedElement(index) / ContactElements.NameElement

  def ContactRolePath(index: Int): Path = ContactsPath / ContactElements.ContactsElement / numberedElement(index) / ContactElements.RoleElement

  def ContactOrganizationPath(index: Int): Path = ContactsPath / ContactElements.ContactsElement / numberedElement(index) / ContactElements.OrganizationElement

  def ContactPhone1Path(index: Int): Path = ContactsPath / ContactElements.ContactsElement / numberedElement(index) / ContactElements.Phone1Element

  def ContactPhone2Path(index: Int): Path = ContactsPath / ContactElements.ContactsElement / numberedElement(index) / ContactElements.Phone2Element

  def ContactEMailAddressPath(index: Int): Path = ContactsPath / ContactElements.ContactsElement / numberedElement(index) / ContactElements.EMailAddressElement

}
