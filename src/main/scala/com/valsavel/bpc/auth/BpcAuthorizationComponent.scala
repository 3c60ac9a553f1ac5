/*
 * Supplies the permission profiles that the inherited authorization logic selects, overriding its
 * six profile values with local and remote variants for anonymous, level one, level two and admin
 * subjects. The user and admin profiles each cap which event priorities a subject may acknowledge.
 * The admin profile also widens writability and ties command permission to it. The remote variants
 * reuse the local profile logic with RemoteAccessRestrictions mixed in.
 */
package com.valsavel.bpc.auth

import com.renvaro.controller.common.informationmodel.auth.SubjectComponent
import com.renvaro.controller.common.informationmodel.auth.UserManagementModeComponent
import com.renvaro.controller.common.informationmodel.auth.authentication.SessionComponent
import com.renvaro.controller.common.informationmodel.auth.authorization.BasicRoleComponent
import com.renvaro.controller.common.informationmodel.auth.authorization.DefaultAuthorizationComponent
import com.renvaro.controller.common.informationmodel.events.Priority
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.variables.SymbolList

trait BpcAuthorizationComponent extends DefaultAuthorizationComponent {
  // Any concrete component mixing this in must also provide session, role, subject and
  // user-management-mode components.
  self: SessionComponent with BasicRoleComponent with SubjectComponent with UserManagementModeComponent =>

  trait BpcAnonymousProfile extends DefaultAnonymousPermissionProfile

  object BpcAnonymousProfile extends DefaultAnonymousPermissionProfile with BpcAnonymousProfile

  object RemoteBpcAnonymousProfile extends DefaultAnonymousPermissionProfile with BpcAnonymousProfile with RemoteAccessRestrictions

  object BpcUserLevel1Profile extends DefaultLevelOnePermissionProfile {

    override def subjectMayAcknowledge(priority: Priority.Symbol): Boolean = {
      // Level one may acknowledge only priorities ordered at or below Warn in Priority.Ordering.
      Priority.Ordering.lteq(priority, Priority.Warn)
    }

  }

  object BpcUserLevel2Profile extends DefaultLevelTwoPermissionProfile {
    override def subjectMayAcknowledge(priority: Priority.Symbol): Boolean = {
      Priority.Ordering.lteq(priority, Priority.Alarm)
    }
  }

  class BpcAdminProfile extends DefaultAdminPermissionProfile {

    override def subjectMayAcknowledge(priority: Priority.Symbol): Boolean = {
      Priority.Ordering.lteq(priority, Priority.Error)
    }

    /**
     * The || means this can only widen access: a path passes through the admin test (visible, not
     * calculated, not constant, writable function sub-path) or through the inherited rule.
     */
    override def isWritable(path: CanonicalPath): Boolean = {
      (isPathVisible(path) && !isCalculated(path) && !isConstant(path) && isWritableFunctionSubPath(path)) || super.isWritable(path)
    }

    /**
     * The command symbol is ignored, so every command is allowed on any path isWritable accepts.
     */
    override def isCommandAllowed[A <: SymbolList#Symbol](symbol: A, path: CanonicalPath): Boolean = {
      isWritable(path)
    }
  }

  /**
   * RemoteAccessRestrictions is mixed in last, so any member it overrides wins over the
   * BpcAdminProfile version.
   */
  object RemoteBpcAdminProfile extends BpcAdminProfile with RemoteAccessRestrictions

  override protected[this] val LocalAnonymousProfile: PermissionProfile = BpcAnonymousProfile

  override protected[this] val RemoteAnonymousProfile: PermissionProfile = RemoteBpcAnonymousProfile

  override protected[this] val LocalLevelOneProfile: PermissionProfile = BpcUserLevel1Profile

  override protected[this] val LocalLevelTwoProfile: PermissionProfile = BpcUserLevel2Profile

  override protected[this] val LocalAdminProfile: PermissionProfile = new BpcAdminProfile

  override protected[this] val RemoteAdminProfile: PermissionProfile = RemoteBpcAdminProfile
}
