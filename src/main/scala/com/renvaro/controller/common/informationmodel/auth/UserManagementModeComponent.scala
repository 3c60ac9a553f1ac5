package com.renvaro.controller.common.informationmodel.auth

import com.renvaro.controller.common.informationmodel.auth.UserManagementMode.Disabled

/**
 * "Enabled" means any mode other than Disabled, so QuickLogin and UserNamePassword both count. The
 * setter is protected[this], so only the mixing component can change the mode.
 */
trait UserManagementModeComponent {

  /**
   * @return the current user management mode
   */
  def currentUserManagementMode: UserManagementMode.Symbol

  /**
   * changes the current user management mode
   */
  protected[this] def currentUserManagementMode_=(newMode: UserManagementMode.Symbol): Unit

  /**
   * @return true if current user management mode is != disabled
   */
  final def isUserManagementEnabled: Boolean = currentUserManagementMode != Disabled
}
