/*
 * Lists the cloud provisioning states of a system, from NotProvisioned to Provisioned. Its
 * uniqueName sits under the cloud namespace and not under "common.", even though the object lives
 * in the common symbol-list package.
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object ProvisioningState extends SymbolList{

  /** The SymbolList's unique name.*/
  override val uniqueName: String = "com.renvaro.controller.cloud.ProvisioningState"
  val NotProvisioned       = Symbol(name = "NotProvisioned",       description = "The system is not yet provisioned.")
  /**
   * Failure is split into two symbols so a technical fault can be told apart from an account that
   * lacks rights, and each can be handled in its own way.
   */
  val Failed               = Symbol(name = "Failed",               description = "The system provisioning procedure failed due" +
                                                                                 " to a technical failure.")
  val FailedNotAuthorized  = Symbol(name = "FailedNotAuthorized",  description = "The provisioning procedure failed because" +
                                                                                 " the users account is not authorized to" +
                                                                                 " perform it.")
  val Provisioned          = Symbol(name = "Provisioned",          description = "The system is provisioned within a cloud.")
}
