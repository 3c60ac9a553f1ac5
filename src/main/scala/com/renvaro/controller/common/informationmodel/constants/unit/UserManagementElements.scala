/*
 * Defines the top-level user management name and the quick login flag beneath it.
 */
package com.renvaro.controller.common.informationmodel.constants.unit

import com.renvaro.controller.common.informationmodel.structure.ChildReference

/**
  * Define the top level UserManagement element.
  *
  */
object UserManagementElements {
    /**
     * There is no explicit type here; it is inferred from the ChildReference call.
     */
    val UserManagementElement = ChildReference("UserManagement")
        val QuickLoginEnabledElement = ChildReference("QuickLoginEnabled")
}
