/*
 * Defines the permission profiles for anonymous roles as one trait, which can be mixed only into a
 * class that also provides the session, authorization, role, subject and user-management-mode
 * components. One singleton profile fits a mode with user management disabled. It allows exports
 * and acknowledgement, and lets most non-constant, non-calculated paths be written. The default
 * anonymous profile is read-mostly and allows only notification commands. The remote profile
 * extends the default one and adds remote access restrictions.
 */
package com.renvaro.controller.common.informationmodel.auth
package authorization

import com.renvaro.controller.common.informationmodel.auth.authentication.SessionComponent
import com.renvaro.controller.common.informationmodel.events.Priority
import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel
import com.renvaro.controller.common.informationmodel.structure.{PathElement, CanonicalPath}
import com.renvaro.controller.common.informationmodel.variables.SymbolList
import com.renvaro.controller.common.informationmodel.constants.DateTimeElements
import com.renvaro.controller.common.informationmodel.constants.device.ComponentElements
import PathElement.{elementToPath => eltop}

/**
 * Contains default permissions for all Anonymous roles
 */
private[authorization] trait DefaultAnonymousPermissions {
  this: SessionComponent with DefaultAuthorizationComponent with BasicRoleComponent with SubjectComponent with UserManagementModeComponent =>

  /**
   * Forbids every user-management action but allows all three exports and acknowledgement of any
   * priority.
   */
  protected[this] object DisabledUserManagementProfile extends PermissionProfile {
    val subjectMayAddUser: Boolean = false
    val subjectMayChangeRestrictedUserAttributes: Boolean = false
    val subjectMayRemoveUser: Boolean = false
    val subjectMayResetPassword: Boolean = false
    val subjectMayExportEvents: Boolean = true
    val subjectMayExportHistories: Boolean = true
    val subjectMayExportDump: Boolean = true

    /**
     * Hides service-only paths plus the users menu, service client and developer settings entries.
     */
    def isPathVisible(path: CanonicalPath): Boolean = !isOnlyVisibleToService(path) && !(
      UserInterfacePaths.UsersMenuEntryPath == path
      || UserInterfacePaths.ServiceClientPath == path
      || UserInterfacePaths.DeveloperSettingsPath == path
    )

    /**
     * Ignores the symbol, so a command is allowed exactly when its path is writable.
     */
    def isCommandAllowed[A <: SymbolList#Symbol](symbol: A, path: CanonicalPath): Boolean = isWritable(path)

    /**
     * Visibility is checked first, so UsersMenuEntryPath is never writable here even though it is
     * listed. The last clause makes any path writable that is neither constant nor calculated, on
     * top of the named paths.
     */
    def isWritable(path: CanonicalPath): Boolean = !isWritableByServiceOnly(path) && isPathVisible(path) && (
      NotificationEnabledPath.unapply(path) ||
        NotificationCmdPath.unapply(path) ||
        WritableNetworkPath.unapply(path) ||
        CustomRecurringTaskItemNamePath.unapply(path) ||
        UserInterfacePaths.UsersMenuEntryPath == path ||
        UserInterfacePaths.SettingsMenuEntryPath == path ||
        UserInterfacePaths.ExportMenuEntryPath == path ||
        WritableNamePath.unapply(path) ||
        path.contains(UserInterfacePaths.SettingsPath) ||
        path.endsWith(ComponentElements.RegistrationNumberElement) ||
        path.endsWith(DateTimeElements.TimeElement / DateTimeElements.LocalTimeElement) ||
        path.endsWith(DateTimeElements.TimeElement / DateTimeElements.CurrentOffsetUTCElement) ||
        path.endsWith(DateTimeElements.TimeElement / DateTimeElements.AutomaticElement) ||
        path.endsWith(DateTimeElements.TimeElement / DateTimeElements.NTPServerElement) ||
        RecurringTaskPath.unapply(path) ||
        (!isConstant(path) && !isCalculated(path))
      )

    def subjectMayAcknowledge(priority: Priority.Symbol): Boolean = true
  }

  protected[this] class DefaultAnonymousPermissionProfile extends PermissionProfile {
    val subjectMayExportEvents = false
    val subjectMayExportHistories = false
    val subjectMayExportDump = false
    val subjectMayAddUser = false
    val subjectMayChangeRestrictedUserAttributes = false
    val subjectMayRemoveUser = false
    val subjectMayResetPassword = false

    /**
     * The settings and users menu entries stay visible even when they are service-only.
     */
    def isPathVisible(path: CanonicalPath): Boolean = path == UserInterfacePaths.SettingsMenuEntryPath || path == UserInterfacePaths.UsersMenuEntryPath || !isOnlyVisibleToService(path)

    def isWritable(path: CanonicalPath): Boolean = {
      path match {
        case NotificationCmdPath() => true
        case _ => false
      }
    }

    /**
     * Only notification command paths accept commands, and there Start and Stop are refused, so
     * Start on such a path gives false.
     */
    def isCommandAllowed[A <: SymbolList#Symbol](symbol: A, path: CanonicalPath): Boolean = {
      path match {
        case NotificationCmdPath() => symbol != NotificationChannel.Cmd.Start && symbol != NotificationChannel.Cmd.Stop
        case _ => false
      }
    }

    def subjectMayAcknowledge(priority: Priority.Symbol): Boolean = false
  }

  /**
   * RemoteAccessRestrictions is mixed in last, so its members take precedence over those inherited
   * from the default profile.
   */
  protected[this] class RemoteAnonymousPermissionProfile extends DefaultAnonymousPermissionProfile with RemoteAccessRestrictions
}
