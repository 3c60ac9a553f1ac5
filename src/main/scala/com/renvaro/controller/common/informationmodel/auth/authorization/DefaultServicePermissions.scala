/*
 * Defines the service permission profile, which grants export and acknowledgement but no user
 * management. Every path is visible except the users menu entry while user management is disabled,
 * and commands are allowed wherever a path is visible. Writability first handles special cases:
 * the user management setting and the four time settings. After those, recurring tasks and
 * qualified status are always writable, and every other path is judged by visibility, calculation
 * and constancy. The remote subclass turns off exports and acknowledgement and blocks four task
 * and qualification paths before delegating to the base rules.
 */
package com.renvaro.controller.common.informationmodel.auth.authorization

import com.renvaro.controller.common.informationmodel.auth.authentication.SessionComponent
import com.renvaro.controller.common.informationmodel.auth.{SubjectComponent, UserManagementModeComponent}
import com.renvaro.controller.common.informationmodel.constants.DateTimeElements
import com.renvaro.controller.common.informationmodel.events.Priority.Symbol
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.variables.SymbolList

private[authorization] trait DefaultServicePermissions {
  // cake pattern boilerplate
  self: SessionComponent with DefaultAuthorizationComponent with BasicRoleComponent with
    SubjectComponent with UserManagementModeComponent =>

  import DateTimeElements._
  import UserInterfacePaths._

  protected[this] class DefaultServicePermissionProfile extends PermissionProfile {

    val subjectMayExportEvents = true
    val subjectMayExportHistories = true
    val subjectMayExportDump = true

    val subjectMayAddUser = false
    val subjectMayChangeRestrictedUserAttributes = false
    val subjectMayRemoveUser = false
    val subjectMayResetPassword = false

    override def isPathVisible(path: CanonicalPath): Boolean =
      // Example: UsersMenuEntryPath with user management disabled gives false; every other path
      // gives true.
      path != UsersMenuEntryPath || isUserManagementEnabled

    def isCommandAllowed[A <: SymbolList#Symbol](symbol: A, path: CanonicalPath): Boolean = isPathVisible(path)
    override def isWritable(path: CanonicalPath): Boolean = {
      // This setting is writable only while user management is off, whether or not the path is
      // visible.
      if (UserManagementSettingsPath == path) !isUserManagementEnabled
      else if (!path.endsWith(TimeElement / LocalTimeElement) &&
               !path.endsWith(TimeElement / CurrentOffsetUTCElement) &&
               !path.endsWith(TimeElement / AutomaticElement) &&
               !path.endsWith(TimeElement / NTPServerElement)) {
        path match {
          // These two path kinds skip the visibility, calculated and constant checks.
          case RecurringTaskPath() => true
          case QualifiedStatusPath() => true
          // A constant path is still writable if it is writable by service only; a calculated path
          // never is.
          case _ => isPathVisible(path) && !isCalculated(path) && (isWritableByServiceOnly(path) || !isConstant(path))
        }
      } else true
    }

    override def subjectMayAcknowledge(priority: Symbol): Boolean = true

  }

  protected[this] class RemoteServicePermissionProfile extends DefaultServicePermissionProfile {
    override val subjectMayExportEvents = false
    override val subjectMayExportHistories = false
    override val subjectMayExportDump = false

    override def subjectMayAcknowledge(priority: Symbol): Boolean = false

    /**
     * The four listed paths are denied before delegating, and all others, including the time
     * settings, follow the base rules.
     */
    override def isWritable(path: CanonicalPath): Boolean = path match {
      case CustomRecurringTaskItemNamePath() => false
      case DisqualificationPreferencePath() => false
      case RecurringTaskPath() => false
      case QualifiedStatusPath() => false
      case _ => super.isWritable(path)
    }

  }

}
