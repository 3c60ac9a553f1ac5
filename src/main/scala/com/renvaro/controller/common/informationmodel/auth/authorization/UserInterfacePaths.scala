/*
 * Holds the canonical paths of the user-interface tree as constants. Each path is built by
 * appending child references with / to the path of BaseElements.UserInterfaceElement, or to
 * another constant declared here. Most element names are private, so callers see only whole paths.
 * SettingsElement is the one element name made public. Vals in an object are initialized in
 * declaration order, so a path may only build on constants declared above it; referring to a later
 * one would read it before it is set.
 */
package com.renvaro.controller.common.informationmodel.auth.authorization

import com.renvaro.controller.common.informationmodel.constants.{BaseElements, CalibrationElements}
import com.renvaro.controller.common.informationmodel.constants.device.MaintenanceQualificationElements
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference, Path, PathElement}

object UserInterfacePaths {

  /**
   * SettingsElement is shared by the menu entry and the settings root, so both paths end in the
   * same element name.
   */
  val SettingsElement = ChildReference("Settings")
  private[this] val DeviceElement = ChildReference("Device")
  private[this] val DisplayElement = ChildReference("Display")
  private[this] val SystemElement = ChildReference("System")
  private[this] val MenuElement = ChildReference("Menu")

  private[this] val UsersElement = ChildReference("Users")
  private[this] val UserManagementElement = ChildReference("UserManagement")

  private[this] val ExportElement = ChildReference("Export")
  private[this] val DeveloperElement = ChildReference("Developer")
  private[this] val ServiceClientElement = ChildReference("ServiceClient")

  private[this] val DhcpElement = ChildReference("DHCP")
  private[this] val GenerateCertificateElement = ChildReference("GenerateCertificate")
  private[this] val ManualElement = ChildReference("Manual")
  private[this] val IpV4AddressElement = ChildReference("Ipv4")
  private[this] val PrefixLengthElement = ChildReference("PrefixLength")
  private[this] val GatewayElement = ChildReference("Gateway")
  private[this] val DnsServer1Element = ChildReference("DNS1")
  private[this] val DnsServer2Element = ChildReference("DNS2")

  private[this] val AuthenticationElement = ChildReference("Authentication")
  private[this] val ProgramListEditElement = ChildReference("ProgramListEdit")

  private[this] val ProgramDetailsElement = ChildReference("ProgramDetails")

  // Lets the root paths below be declared as canonical paths directly.
  private[this] implicit def autoCanonicalize(path: Path): CanonicalPath = path.canonicalized

  /**
   * The / chain yields a Path. The declared CanonicalPath type makes the private implicit
   * canonicalize it. For example, the user-interface root / Users / Authentication becomes one
   * canonical path.
   */
  val UsersAuthenticationPath: CanonicalPath = PathElement.elementToPath(
    BaseElements.UserInterfaceElement) / UsersElement / AuthenticationElement

  val MenuPath: CanonicalPath = PathElement.elementToPath(BaseElements.UserInterfaceElement) / MenuElement

  /**
   * This path has no declared type, so it keeps the result type of / on MenuPath and the implicit
   * conversion is not forced. The same holds for the other menu entries below.
   */
  val CalibrationMenuEntryPath = MenuPath / CalibrationElements.CalibrationElement

  val UsersMenuEntryPath = MenuPath / UsersElement

  val SettingsMenuEntryPath = MenuPath / SettingsElement

  val ExportMenuEntryPath = MenuPath / ExportElement

  val SettingsPath: CanonicalPath = PathElement.elementToPath(
    BaseElements.UserInterfaceElement) / SettingsElement

  /**
   * Display settings sit two levels below the settings root, as Settings / Device / Display.
   */
  val DisplaySettingsPath: CanonicalPath = SettingsPath / DeviceElement / DisplayElement

  val UserManagementSettingsPath: CanonicalPath = SettingsPath / UserManagementElement

  /**
   * The maintenance branch uses element names from the device constants rather than from this
   * object. RecurringTasksSettingsPath and AffectQualificationTaskPath below are its children.
   */
  val MaintenanceAndQualificationSettingsPath: CanonicalPath =
    SettingsPath / MaintenanceQualificationElements.MaintenanceAndQualificationElement

  val RecurringTasksSettingsPath: CanonicalPath =
    MaintenanceAndQualificationSettingsPath / MaintenanceQualificationElements.RecurringTasksSettingElement

  val AffectQualificationTaskPath: CanonicalPath =
    MaintenanceAndQualificationSettingsPath / MaintenanceQualificationElements.AffectQualificationTaskElement

  /**
   * Network settings sit under Settings / System, using the shared network element from
   * BaseElements.
   */
  val NetworkSettingsPath: CanonicalPath =
    SettingsPath / SystemElement / BaseElements.NetworkElement

  val DhcpPath: CanonicalPath = NetworkSettingsPath / DhcpElement

  val GenerateCertificatePath: CanonicalPath = NetworkSettingsPath / GenerateCertificateElement

  /**
   * DHCP, certificate generation and manual configuration are siblings under the network path. The
   * five paths that follow (IPv4 address, prefix length, gateway and both DNS servers) are
   * children of the manual branch only.
   */
  val ManualNetworkSettingsPath: CanonicalPath = NetworkSettingsPath / ManualElement

  val ManualIpAddressPath: CanonicalPath = ManualNetworkSettingsPath / IpV4AddressElement

  val PrefixLengthPath: CanonicalPath = ManualNetworkSettingsPath / PrefixLengthElement

  val GatewayPath: CanonicalPath = ManualNetworkSettingsPath / GatewayElement

  val DnsServer1Path: CanonicalPath = ManualNetworkSettingsPath / DnsServer1Element

  val DnsServer2Path: CanonicalPath = ManualNetworkSettingsPath / DnsServer2Element

  val DeveloperSettingsPath: CanonicalPath = SettingsPath / DeveloperElement

  val ServiceClientPath: CanonicalPath = SettingsPath / ServiceClientElement

  /**
   * The program details and program list edit paths hang directly off the user-interface root,
   * outside both Menu and Settings.
   */
  val ProgramDetailsPath: CanonicalPath = PathElement.elementToPath(
    BaseElements.UserInterfaceElement) / ProgramDetailsElement

  val ProgramListEditPath: CanonicalPath = PathElement.elementToPath(
    BaseElements.UserInterfaceElement) / ProgramListEditElement
}
