package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
  * Contains all symbols related to the "ComState" common information model object.
  */
object ComState extends SymbolList {


  override val uniqueName: String = "common.ComState"

  /**
   * These symbols have no description, unlike the Offline and Online names in ConnectionState.
   */
  val Offline = Symbol("Offline")
  val Online = Symbol("Online")
  val Error = Symbol("Error")

}
