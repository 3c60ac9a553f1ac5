/*
 * Holds ChildReference constants for the names in a contact entry, each built once from a literal
 * string.
 */
package com.renvaro.controller.common.informationmodel.constants.device

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object ContactElements {
  /**
   * Contacts is the only plural name here, and the other constants name single fields.
   */
  val ContactsElement = ChildReference("Contacts")
  val OrderingElement = ChildReference("Ordering")
  val NameElement = ChildReference("Name")
  val RoleElement = ChildReference("Role")
  val OrganizationElement = ChildReference("Organization")
  val Phone1Element = ChildReference("Phone1")
  val Phone2Element = ChildReference("Phone2")
  val EMailAddressElement = ChildReference("EMailAddress")
}
