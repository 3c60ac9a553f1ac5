/*
 * Defines a permission profile that shows every path and allows every command. It allows writes
 * only to paths that are not constant. It refuses event acknowledgement, all exports and all user
 * administration.
 */
package com.renvaro.controller.common.informationmodel.auth.authorization

import com.renvaro.controller.common.informationmodel.auth.{SubjectComponent, UserManagementModeComponent}
import com.renvaro.controller.common.informationmodel.auth.authentication.SessionComponent
import com.renvaro.controller.common.informationmodel.events.Priority
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.variables.SymbolList

private[authorization] trait DefaultSystemPermissions {
  // The self-type limits this trait to components that also mix in these five components.
  // isConstant, used below, is not defined here, so it must come from one of them.
  self: SessionComponent with DefaultAuthorizationComponent with BasicRoleComponent with SubjectComponent with UserManagementModeComponent =>

  protected[this] class DefaultSystemPermissionProfile extends PermissionProfile {
    override def isPathVisible(path: CanonicalPath): Boolean = true

    /**
     * Only paths that isConstant reports as constant are refused for writing. Every other path may
     * be written.
     */
    override def isWritable(path: CanonicalPath): Boolean = !isConstant(path)

    override def isCommandAllowed[A <: SymbolList#Symbol](symbol: A, path: CanonicalPath): Boolean = true

    /**
     * Acknowledgement is refused for every priority, because the argument is ignored.
     */
    override def subjectMayAcknowledge(priority: Priority.Symbol): Boolean = false

    /**
     * These flags are plain vals, so every instance of the profile reports the same fixed answers.
     */
    override val subjectMayExportEvents: Boolean = false
    override val subjectMayExportHistories: Boolean = false
    override val subjectMayExportDump: Boolean = false

    override val subjectMayAddUser: Boolean = false
    override val subjectMayChangeRestrictedUserAttributes: Boolean = false
    override val subjectMayRemoveUser: Boolean = false
    override val subjectMayResetPassword: Boolean = false
  }
}
