package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
  * Contains all symbols related to the "Cmd" common information model object.
  */
object Cmd extends SymbolList {


  override val uniqueName: String = "common.Cmd"

  /**
   * Nothing, Stop and Start are repeated with the same descriptions in Centrifuge.CmdExt.
   */
  val Nothing = Symbol("Nothing", "No command pending")
  val Stop = Symbol("Stop", "Stop the function")
  val Start = Symbol("Start", "Start the function")

}
