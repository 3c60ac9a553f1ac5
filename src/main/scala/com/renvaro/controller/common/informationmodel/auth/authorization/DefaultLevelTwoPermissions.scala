/*
 * Defines the level-two permission profile that the authorization cake mixes in, with its export
 * and user-management flags fixed as constants. Its checks build on each other: isWritable first
 * requires isPathVisible, then refuses service-only writable paths, and only then applies its own
 * allow-list of paths. Commands are limited to the notification command path, and no event
 * priority may be acknowledged. The remote variant adds RemoteAccessRestrictions on top of the
 * same rules.
 */
package com.renvaro.controller.common.informationmodel.auth.authorization

import com.renvaro.controller.common.informationmodel.auth.authentication.SessionComponent
import com.renvaro.controller.common.informationmodel.auth.{SubjectComponent, UserManagementModeComponent}
import com.renvaro.controller.common.informationmodel.constants.device.ServiceElements
import com.renvaro.controller.common.informationmodel.events.Priority.Symbol
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel
import com.renvaro.controller.common.informationmodel.variables.SymbolList
import UserInterfacePaths._
import ServiceElements._

/**
 * Makes the logic for [[DefaultLevelTwoPermissionProfile]] explicit.
 */
private [authorization] trait DefaultLevelTwoPermissions {
  // cake pattern boilerplate
  self: SessionComponent with DefaultAuthorizationComponent with BasicRoleComponent with
    SubjectComponent with UserManagementModeComponent =>

  protected[this] class DefaultLevelTwoPermissionProfile extends PermissionProfile {

    val subjectMayExportEvents = true
    val subjectMayExportHistories = true
    val subjectMayExportDump = true

    val subjectMayAddUser = false
    val subjectMayChangeRestrictedUserAttributes = false
    val subjectMayRemoveUser = false
    val subjectMayResetPassword = false

    def isCommandAllowed[A <: SymbolList#Symbol](symbol: A, path: CanonicalPath): Boolean = {
      path match {
        // Any symbol other than Start or Stop passes, so NotificationChannel.Cmd.Start gives false
        // while other notification commands give true.
        case NotificationCmdPath() => symbol != NotificationChannel.Cmd.Start && symbol != NotificationChannel.Cmd.Stop
        case _ => false
      }
    }

    def isPathVisible(path: CanonicalPath): Boolean = {
      path match {
        case ServiceClientPath => false
        case DeveloperSettingsPath => false
        // Case order matters: any path containing SettingsElement is shown even if
        // isOnlyVisibleToService would hide it, but the service client and developer settings
        // paths above stay hidden.
        case path if path.contains(SettingsElement) => true
        case path if isOnlyVisibleToService(path) => false
        case _ => true
      }
    }

    def isWritable(path: CanonicalPath): Boolean = {
      // Because visibility is checked first, hidden paths such as DeveloperSettingsPath are never
      // writable, even if the match below would allow them.
      isPathVisible(path) && !isWritableByServiceOnly(path) && (path match {
        case NotificationCmdPath() => true
        case CustomRecurringTaskItemNamePath() => true
        case RecurringTaskPath() => true

        case UsersMenuEntryPath |
             SettingsMenuEntryPath |
             ExportMenuEntryPath |
             SettingsPath |
             DisplaySettingsPath |
             NetworkSettingsPath |
             ManualNetworkSettingsPath |
             MaintenanceAndQualificationSettingsPath|
             RecurringTasksSettingsPath => true
        // Any path containing ContactsElement is writable, wherever it sits in the tree.
        case path if path.contains(ContactsElement) => true
        case AffectQualificationTaskPath => false
        case _ => false
      })
    }

    /**
     * Returns false for every priority, so a level-two subject cannot acknowledge events.
     */
    def subjectMayAcknowledge(priority: Symbol): Boolean = false
  }

  // Since RemoteAccessRestrictions is mixed in last, any member it overrides takes precedence over
  // the level-two definitions.
  protected[this] class RemoteLevelTwoPermissionProfile extends DefaultLevelTwoPermissionProfile with RemoteAccessRestrictions

}
