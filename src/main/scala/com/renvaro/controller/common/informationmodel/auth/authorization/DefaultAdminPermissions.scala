/*
 * Builds the administrator permission profile for the controller's information model. The profile
 * grants fixed rights to manage users and export events, histories and dumps. It never grants
 * acknowledgement. It allows only notification commands, hides service-only paths and decides
 * writability from a whitelist of paths. The self-type means the trait can only be mixed into a
 * component that also provides session, authorization, role, subject and user-management-mode
 * components. A remote variant adds RemoteAccessRestrictions to the same profile.
 */
package com.renvaro.controller.common.informationmodel.auth.authorization

import com.renvaro.controller.common.informationmodel.auth.UserManagementModeComponent
import com.renvaro.controller.common.informationmodel.auth.authentication.SessionComponent
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.variables.SymbolList
import com.renvaro.controller.common.informationmodel.constants.device.{ LocationElements, ServiceElements, ComponentElements }
import com.renvaro.controller.common.informationmodel.events.Priority
import com.renvaro.controller.common.informationmodel.structure.PathElement.elementToPath
import com.renvaro.controller.common.informationmodel.constants.DateTimeElements._
import com.renvaro.controller.common.informationmodel.auth.SubjectComponent
import UserInterfacePaths._

private[authorization] trait DefaultAdminPermissions { this: SessionComponent with DefaultAuthorizationComponent with BasicRoleComponent with SubjectComponent with UserManagementModeComponent ⇒

  protected[this] class DefaultAdminPermissionProfile extends PermissionProfile {

    /** The subject may create a new user account */
    val subjectMayAddUser = true

    /** The subject may change restricted user attributes. */
    val subjectMayChangeRestrictedUserAttributes = true

    /** The subject may remove user accounts. */
    val subjectMayRemoveUser = true

    /** The subject may reset user passwords. */
    val subjectMayResetPassword = true

    /** The subject may export event buffers. */
    val subjectMayExportEvents = true

    /** The subject may export history buffers. */
    val subjectMayExportHistories = true

    /** The subject may export controller dumps. */
    val subjectMayExportDump = true

    // visible unless restricted to service
    def isPathVisible(path: CanonicalPath) = !isOnlyVisibleToService(path)

    // only notification commands are allowed
    def isCommandAllowed[A <: SymbolList#Symbol](symbol: A, path: CanonicalPath) = path match {
      // The decision depends only on the path: the symbol is ignored, so every command on a
      // notification command path is allowed.
      case NotificationCmdPath() ⇒ true
      case _                     ⇒ false
    }

    // never
    def subjectMayAcknowledge(priority: Priority.Symbol) = false

    /**
     * Writability requires all three checks, tested in order. First, the path must not be writable
     * by service only. Second, it must be visible. Third, it must match the whitelist. For
     * example, a settings path that is writable by service only is refused, even though the
     * whitelist would accept it.
     */
    override def isWritable(path: CanonicalPath) = {
      !isWritableByServiceOnly(path) &&
        isPathVisible(path) && (
          path match {
            case NotificationEnabledPath()        ⇒ true
            case NotificationCmdPath()            ⇒ true
            case WritableNetworkPath()            ⇒ true
            case CustomRecurringTaskItemNamePath() ⇒ true
            // These three menu entries are stable-identifier patterns, so they match by equality,
            // whereas the entries with parentheses match through extractors.
            case ExportMenuEntryPath              ⇒ true
            case UsersMenuEntryPath               ⇒ true
            case SettingsMenuEntryPath            ⇒ true
            case WritableNamePath()               ⇒ true
            // The guard uses contains rather than endsWith, so the settings element may appear
            // anywhere in the path.
            case p if p contains SettingsPath     ⇒ true
            // the location and the registration number are writable
            case p if p endsWith ComponentElements.RegistrationNumberElement ⇒ true
            // The time entries match only when the time element is directly followed by the named
            // child at the end of the path.
            case p: CanonicalPath if (p endsWith (TimeElement / LocalTimeElement)) ⇒ true
            case p: CanonicalPath if (p endsWith (TimeElement / CurrentOffsetUTCElement)) ⇒ true
            case p: CanonicalPath if (p endsWith (TimeElement / AutomaticElement)) ⇒ true
            case p: CanonicalPath if (p endsWith (TimeElement / NTPServerElement)) ⇒ true
            case p if p contains LocationElements.LocationElement ⇒ true
            case DisqualificationPreferencePath() ⇒ true
            case p if p contains ServiceElements.ContactsElement ⇒ true
            case RecurringTaskPath() ⇒ true
            case QualifiedStatusPath() ⇒ true
            // Any path not on the whitelist stays read-only.
            case _                                ⇒ false
          }
        )
    }
  }

  /**
   * RemoteAccessRestrictions is last in the linearization, so any member it overrides takes
   * precedence over the admin definitions above.
   */
  protected[this] class RemoteAdminPermissionProfile extends DefaultAdminPermissionProfile with RemoteAccessRestrictions
}
