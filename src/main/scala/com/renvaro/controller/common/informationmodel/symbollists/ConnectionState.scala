package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
  * Contains all symbols related to the "connection state" common information model object.
  */
object ConnectionState extends SymbolList {

  /**
   * Same cloud prefix as CertificateState. Offline and Online also occur in ComState, but as a
   * separate list.
   */
  override val uniqueName: String = "com.renvaro.controller.cloud.ConnectionState"

  val Disabled = Symbol("Disabled", "The current state of the connection is disabled.")
  val Offline = Symbol("Offline", "The device is trying to open a connection, but is currently offline.")
  val Online = Symbol("Online", "The device is connected.")

}
