/*
 * Defines the permission profile for level-one subjects, and can only be mixed into something that
 * also provides sessions, authorization, roles, subjects and user-management mode. Exports are
 * granted, and all user administration is denied outright. Commands are allowed only on the
 * notification command path, and writes only on an explicit list of paths. isWritable calls
 * isPathVisible first, so a hidden path can never be written. The remote variant adds the shared
 * remote-access restrictions on top of the same rules.
 */
package com.renvaro.controller.common.informationmodel.auth.authorization

import com.renvaro.controller.common.informationmodel.auth.SubjectComponent
import com.renvaro.controller.common.informationmodel.auth.authentication.SessionComponent
import com.renvaro.controller.common.informationmodel.auth.UserManagementModeComponent
import com.renvaro.controller.common.informationmodel.constants.device.ServiceElements
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel.Cmd
import com.renvaro.controller.common.informationmodel.variables.SymbolList

private[authorization] trait DefaultLevelOnePermissions {

  self: SessionComponent with DefaultAuthorizationComponent with BasicRoleComponent with SubjectComponent with UserManagementModeComponent ⇒

  protected[this] class DefaultLevelOnePermissionProfile extends PermissionProfile {

    import UserInterfacePaths._

    // general permissions

    override val subjectMayExportEvents: Boolean = true

    override val subjectMayExportHistories: Boolean = true

    override val subjectMayExportDump: Boolean = true

    override val subjectMayAddUser: Boolean = false

    override val subjectMayChangeRestrictedUserAttributes: Boolean = false

    override val subjectMayRemoveUser: Boolean = false

    override val subjectMayResetPassword: Boolean = false

    /**
     * On the notification command path every symbol except Cmd.Start and Cmd.Stop is allowed, so
     * Cmd.Stop there yields false, and any command on any other path yields false.
     */
    override def isCommandAllowed[A <: SymbolList#Symbol](symbol: A, path: CanonicalPath): Boolean = {
      path match {
        case NotificationCmdPath() ⇒ symbol match {
          case Cmd.Start | Cmd.Stop ⇒ false
          case _                    ⇒ true
        }
        case _ ⇒ false // anything else not listed explicitly
      }
    }

    /**
     * Cases are tried in order, so the service client and developer settings paths stay hidden
     * even if they contain SettingsElement, while any other path containing it is shown before the
     * service-only check can hide it.
     */
    override def isPathVisible(path: CanonicalPath): Boolean = {
      path match {
        case ServiceClientPath          ⇒ false
        case DeveloperSettingsPath      ⇒ false
        case p if p.contains(SettingsElement) ⇒ true
        case p if isOnlyVisibleToService(p) ⇒ false
        case _                          ⇒ true
      }
    }

    override def isWritable(path: CanonicalPath): Boolean = {
      // A path must be visible and not limited to service writes, and then only the listed paths
      // return true; the explicit false cases match what the default would give anyway.
      if (isPathVisible(path) && !isWritableByServiceOnly(path)) path match {
        case NotificationCmdPath()                   ⇒ true
        case CustomRecurringTaskItemNamePath()       ⇒ true
        case UsersMenuEntryPath                      ⇒ true
        case SettingsMenuEntryPath                   ⇒ true
        case ExportMenuEntryPath                     ⇒ true
        case SettingsPath                            ⇒ true
        case DisplaySettingsPath                     ⇒ true
        case NetworkSettingsPath                     ⇒ true
        case ManualNetworkSettingsPath               ⇒ true
        case RecurringTaskPath()                     ⇒ true
        // Any path containing the service contacts element is writable once the guard above has
        // passed.
        case p if p.contains(ServiceElements.ContactsElement) ⇒ true
        case MaintenanceAndQualificationSettingsPath ⇒ false
        case RecurringTasksSettingsPath              ⇒ false
        // disallow qualification tasks that may affect the measurement too!
        case AffectQualificationTaskPath             ⇒ false
        case _                                       ⇒ false // anything else not listed explicitly
      }
      else false
    }

    /**
     * Returns false for every priority, so this profile can never acknowledge.
     */
    override def subjectMayAcknowledge(priority: Priority.Symbol): Boolean = false // user may acknowledge no priority
  }
  /** variant that applies the general restrictions for remote access too */
  protected[this] class RemoteLevelOnePermissionProfile extends DefaultLevelOnePermissionProfile with RemoteAccessRestrictions
}
