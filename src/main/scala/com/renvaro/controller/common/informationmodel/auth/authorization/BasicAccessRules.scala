/*
 * Classifies canonical information-model paths for access control, answering per path whether it
 * is a writable function sub path, a calculated or constant value, visible only to service or only
 * locally, or writable only by service. Each predicate is a pure function of the path alone. The
 * extractor objects return a Boolean from unapply, so callers can use them as `case X() =>`
 * patterns. In the patterns, each `*::` splits a path into its leading part and its final element,
 * and nesting to the left matches deeper suffixes.
 */
package com.renvaro.controller.common.informationmodel.auth.authorization

import com.renvaro.controller.common.informationmodel.auth.SubjectComponent
import com.renvaro.controller.common.informationmodel.auth.UserManagementModeComponent
import com.renvaro.controller.common.informationmodel.auth.authentication.SessionComponent
import com.renvaro.controller.common.informationmodel.constants.AlarmMonitorElements._
import com.renvaro.controller.common.informationmodel.constants.BaseElements._
import com.renvaro.controller.common.informationmodel.constants.CalibrationElements._
import com.renvaro.controller.common.informationmodel.constants.DateTimeElements._
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._
import com.renvaro.controller.common.informationmodel.constants.GeneralElements._
import com.renvaro.controller.common.informationmodel.constants.NetworkElements._
import com.renvaro.controller.common.informationmodel.constants.NotificationElements._
import com.renvaro.controller.common.informationmodel.constants.SystemInitializationElements._
import com.renvaro.controller.common.informationmodel.constants.UnitElements._
import com.renvaro.controller.common.informationmodel.constants.device.ComponentElements._
import com.renvaro.controller.common.informationmodel.constants.device.MaintenanceMonitorElements._
import com.renvaro.controller.common.informationmodel.constants.device.MaintenanceQualificationElements._
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.constants.GeneralElements
import com.renvaro.controller.common.informationmodel.constants.device.ComponentElements

trait BasicAccessRules{
  // The self type means this trait can only be mixed into a class that also provides the session,
  // role, subject and user management mode components.
  this : SessionComponent with BasicRoleComponent with SubjectComponent with UserManagementModeComponent =>

  /**
   * Used only through `contains` in isOnlyVisibleToService, so a Simulator element at any depth
   * hides the whole subtree from non-service subjects.
   */
  private[this] val SimulatorElement = ChildReference("Simulator")
  /**
   * Anchors the device patterns in isWritableByServiceOnly, so only serial numbers and type ids
   * directly under a device's General element match there.
   */
  private[this] val DevicesPath               = DevicesElement.toPath // the path to the element where all devices are stored

  //NotificationElements

  //EnabledElement and CmdElement of notification channels are not writable as function sub paths

  protected[this] object NotificationEnabledPath {
    /**
     * Matches any prefix, then Notifications/Channels, any single channel name, then Enabled as
     * the final element.
     */
    def unapply(path : CanonicalPath) = path match {
      case (((_ *:: NotificationsElement) *:: ChannelsElement) *:: _) *:: EnabledElement
        => true
      case _ => false
    }
  }

  protected[this] object NotificationCmdPath {
    def unapply(path : CanonicalPath) = path match {
      case (((_ *:: NotificationsElement) *:: ChannelsElement) *:: _) *:: CmdElement
        => true
      case _ => false
    }
  }

  /**
   * The order of cases is significant. The two notification exclusions must come before the
   * generic Cmd and Enabled cases; otherwise, for example, .../Notifications/Channels/Mail/Enabled
   * would hit `_ *:: EnabledElement` and become writable. Likewise, any path containing
   * CustomRecurringTasks returns true before the remaining cases are tried.
   */
  protected[this] def isWritableFunctionSubPath(path : CanonicalPath) : Boolean = {
    path match {
      case NotificationEnabledPath() => false
      case NotificationCmdPath() => false
      case CustomRecurringTaskItemNamePath() => true
      case _ *:: CmdElement => true
      case _ *:: SPElement => true
      case _ *:: EnabledElement => true
      // Matches only a Cal0 element directly under an Offset element, not Cal0 elsewhere.
      case (_ *:: OffsetElement) *:: Cal0Element => true
      // Only the four alarm and warning limits are writable here. The other AlarmMonitor children
      // fall to false and are listed in isWritableByServiceOnly.
      case (_ *:: AlarmMonitorElement) *:: AlarmHighElement => true
      case (_ *:: AlarmMonitorElement) *:: WarnHighElement => true
      case (_ *:: AlarmMonitorElement) *:: WarnLowElement => true
      case (_ *:: AlarmMonitorElement) *:: AlarmLowElement => true
      case _ => false
    }
  }

  protected[this] object CustomRecurringTaskItemNamePath{
    /**
     * Uses `contains` rather than a suffix, so every path at any depth below CustomRecurringTasks
     * matches.
     */
    def unapply(path : CanonicalPath) = path.contains(CustomRecurringTasksElement)
  }

  /**
   * Each check is a suffix test. TimeElement / LocalTimeElement is a two-element suffix, so a
   * LocalTime that is not under Time is not counted.
   */
  protected[this] def isCalculated(path : CanonicalPath) : Boolean = {
    path.endsWith(IdElement) ||
    path.endsWith(PVElement) ||
    path.endsWith(StateElement) ||
    path.endsWith(SubStateElement) ||
    path.endsWith(OperationalReadinessElement) ||
    path.endsWith(DomainVersionElement) ||
    path.endsWith(TimeElement / LocalTimeElement) ||
    path.endsWith(UpTimeElement) ||
    path.endsWith(IsCompleteElement) ||
    path.endsWith(IncarnationIdElement)
  }

  /**
   * Item names under CustomRecurringTasks are excluded here, which agrees with
   * isWritableFunctionSubPath treating those paths as writable.
   */
  protected[this] def isConstant(path : CanonicalPath) : Boolean = {
    (path.endsWith(ItemNameElement) && !path.contains(CustomRecurringTasksElement)) ||
    path.endsWith(TypeIdElement) ||
    path.endsWith(SerialNumberElement)
  }

  /**
   * Matches any path whose final element is Name, at any depth.
   */
  protected[this] object WritableNamePath {def unapply(path : CanonicalPath) = path match {
                    case _ *:: NameElement => true
                    case _ => false
                  }}

  protected[this] object DisqualificationPreferencePath {
    def unapply(path : CanonicalPath) =
      // Each suffix requires MaintenanceAndQualification as the parent of the flag, so the same
      // flag under another parent does not match.
      path.endsWith( MaintenanceAndQualificationElement / DisqualifyAfterSWChangeElement)      ||
      path.endsWith( MaintenanceAndQualificationElement / DisqualifyAfterHWChangeElement)      ||
      path.endsWith( MaintenanceAndQualificationElement / DisqualifyOnLowDeviceHealthElement)
  }

  protected[this] object RecurringTaskPath {
    def unapply(path : CanonicalPath) = path match {
      // Matches only a direct child of either recurring-task container. A path such as
      // .../CustomRecurringTasks/t1/Name fails this pattern because t1 is not the final element.
      case (_ *:: CustomRecurringTasksElement) *:: _ => true
      case (_ *:: VendorRecurringTasksElement) *:: _ => true
      case _ => false
    }
  }

  protected[this] object QualifiedStatusPath {
    def unapply(path : CanonicalPath) = path match {
      case (_ *:: MaintenanceAndQualificationElement) *:: QualifiedStatusElement => true
      case _ => false
    }
  }

  protected[this] object WritableNetworkPath {
    def unapply(path : CanonicalPath) = path match {
      // Only these four shapes under Network/RemoteAccess match. The last two accept any single
      // service name between Services and the final Enabled or Urls element.
      case ((_ *:: NetworkElement) *:: RemoteAccessElement) *:: EnabledElement                            => true
      case ((_ *:: NetworkElement) *:: RemoteAccessElement) *:: ExtendedLoggingUntilElement              => true
      case ((((_ *:: NetworkElement) *:: RemoteAccessElement) *:: ServicesElement) *:: _) *:: EnabledElement => true
      case ((((_ *:: NetworkElement) *:: RemoteAccessElement) *:: ServicesElement) *:: _) *:: UrlsElement   => true
      case _                                                                                        => false
    }
  }

  /**
   * The two UI paths are matched by equality. Every other rule is a `contains` test, so the rule
   * applies anywhere in the path, e.g. any path holding Calibration or the
   * Network/ProductionAccess pair.
   */
  protected[this] def isOnlyVisibleToService(path : CanonicalPath) = path match {
      case UserInterfacePaths.DeveloperSettingsPath |
           UserInterfacePaths.ServiceClientPath => true
      case _ if path.contains(InwardElement) => true
      case _ if path.contains(SimulatorElement)    => true
      case _ if path.contains(InternalElement) => true
      case _ if path.contains(CalibrationElement) => true
      case _ if path.contains(NetworkElement / ProductionAccessElement) => true
      case _ if path.contains(InitializationElement / IsCompleteElement) => true
      case _ => false
    }
  /**
   * Includes every service-only path first, so this set is a superset of isOnlyVisibleToService.
   * The `startsWith` checks only catch EventLog and UserInterface as the leading element.
   */
  protected[this] def isOnlyLocallyVisible(path : CanonicalPath) = path match  {
    case _ if isOnlyVisibleToService(path) => true
    case _ if path.startsWith(EventLogElement) => true
    case _ if path.startsWith(UserInterfaceElement) => true // This covers all paths below UserInterface
    case _ if path.endsWith(TimeElement / AutomaticElement) => true
    case _ if path.endsWith(TimeElement / LocalTimeElement) => true
    case _ if path.endsWith(TimeElement / UpTimeElement) => true
    case _ if path.endsWith(UnsortedInstalledFunctionsElement) => true
    // These `contains` checks also hide paths below the named AlarmMonitor child, whereas
    // isWritableByServiceOnly matches those children only as the final element.
    case _ if path.contains(AlarmMonitorElement / DelayElement)=> true
    case _ if path.contains(AlarmMonitorElement / RateElement)=> true
    case _ if path.contains(AlarmMonitorElement / DecreaseRateElement)=> true
    case _ if path.contains(AlarmMonitorElement / AlarmHighRelativeDefaultElement)=> true
    case _ if path.contains(AlarmMonitorElement / WarnHighRelativeDefaultElement)=> true
    case _ if path.contains(AlarmMonitorElement / WarnLowRelativeDefaultElement)=> true
    case _ if path.contains(AlarmMonitorElement / AlarmLowRelativeDefaultElement)=> true
    case _ if path.contains(AlarmMonitorElement / AlarmHighOffsetElement)=> true
    case _ if path.contains(AlarmMonitorElement / WarnHighOffsetElement)=> true
    case _ if path.contains(AlarmMonitorElement / WarnLowOffsetElement)=> true
    case _ if path.contains(AlarmMonitorElement / AlarmLowOffsetElement)=> true
    case _ if path.contains(AlarmMonitorElement / MinimumOffsetElement)=> true
    case _ if path.contains(AlarmMonitorElement / TimerFunctionElement)=> true
    case _ if path.endsWith(InternalKeyFunctionsElement) => true
    case _ => false
    }
  /**
   * Returns true for three kinds of path: a device's General serial number or type id, any path
   * containing MaintenanceInformation, ProductionAccess or Calibration, and the listed
   * AlarmMonitor children when they are the final element.
   */
  protected[this] def isWritableByServiceOnly(path : CanonicalPath) = {
    path match {
      case ((DevicesPath *:: _ /* device name */) *:: BaseElements.GeneralElementName) *:: GeneralElements.SerialNumberElement => true
      case ((DevicesPath *:: _ /* device name */) *:: BaseElements.GeneralElementName) *:: ComponentElements.TypeIdElement => true
      case _ if path.contains(MaintenanceInformationElement) => true
      case _ if path.contains(ProductionAccessElement) => true
      case _ if path.contains(CalibrationElement) => true

      case (_ *:: AlarmMonitorElement) *:: DelayElement               => true
      case (_ *:: AlarmMonitorElement) *:: RateElement                => true
      case (_ *:: AlarmMonitorElement) *:: DecreaseRateElement        => true
      case (_ *:: AlarmMonitorElement) *:: AlarmHighRelativeDefaultElement=> true
      case (_ *:: AlarmMonitorElement) *:: WarnHighRelativeDefaultElement => true
      case (_ *:: AlarmMonitorElement) *:: WarnLowRelativeDefaultElement  => true
      case (_ *:: AlarmMonitorElement) *:: AlarmLowRelativeDefaultElement => true
      case (_ *:: AlarmMonitorElement) *:: AlarmHighOffsetElement  => true
      case (_ *:: AlarmMonitorElement) *:: WarnHighOffsetElement   => true
      case (_ *:: AlarmMonitorElement) *:: WarnLowOffsetElement    => true
      case (_ *:: AlarmMonitorElement) *:: AlarmLowOffsetElement   => true
      case (_ *:: AlarmMonitorElement) *:: MinimumOffsetElement    => true
      case _ => false
    }
  }

  /**
   * Delegates entirely to isWritableFunctionSubPath, so both give the same result for every path.
   */
  protected[this] def isWritableByUserInterface(path : CanonicalPath) = {
    (isWritableFunctionSubPath(path))
  }
}
