package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
  * Contains all symbols related to the "Clean" common information model object.
  */
object CleanMode extends SymbolList {

   override val uniqueName: String = "common.CleanMode"

   /**
    * Allowed and Forbidden say whether entering is permitted, and Active is the state once clean
    * mode is entered.
    */
   val Forbidden = Symbol("Forbidden", "Entering clean mode is not allowed")
   val Allowed = Symbol("Allowed", "Entering clean mode is allowed")
   val Active = Symbol("Active", "Clean mode is active")

}
