/*
 * Defines the fixed set of certificate states as one SymbolList singleton, each Symbol pairing a
 * name with a readable description.
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
  * Contains all symbols related to the "certificate state" common information model object.
  */
object CertificateState extends SymbolList {

  /**
   * This identifier uses the cloud namespace, not the "common." prefix used by most sibling lists.
   */
  override val uniqueName: String = "com.renvaro.controller.cloud.CertificateState"

  val Unknown = Symbol("Unknown", "The current state of the certificate is unknown.")
  val Valid = Symbol("Valid", "The certificate is present and valid.")
  val Invalid = Symbol("Invalid", "The certificate is present, but invalid.")
  val NotPresent = Symbol("NotPresent", "The certificate does not exist.")

}
