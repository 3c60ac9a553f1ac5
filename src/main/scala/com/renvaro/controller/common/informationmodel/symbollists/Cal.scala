package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
  * Contains all symbols related to the "Cal" common information model object.
  */
object Cal {

  /**
    * Available calibrations for a control module.
    */
  object Cmd extends SymbolList {


    /**
     * Default and Cal0 to Cal5 appear with the same names in State below. Nothing and Cancel exist
     * only here, and Idle and Error only there.
     */
    override val uniqueName: String = "common.CalCmd"

    val Nothing = Symbol("Nothing") // No command pending
    val Cancel = Symbol("Cancel")
    val Default = Symbol("Default")
    val Cal0 = Symbol("Cal0")
    val Cal1 = Symbol("Cal1")
    val Cal2 = Symbol("Cal2")
    val Cal3 = Symbol("Cal3")
    val Cal4 = Symbol("Cal4")
    val Cal5 = Symbol("Cal5")

  }

  /**
    * ChannelControlItem state values, valid for a control module.
    */
  object State extends SymbolList {


    override val uniqueName: String = "common.CalState"

    /**
     * The symbols in this file have no description argument, unlike most other lists in this
     * package.
     */
    val Idle = Symbol("Idle")
    val Error = Symbol("Error")
    val Default = Symbol("Default")
    val Cal0 = Symbol("Cal0")
    val Cal1 = Symbol("Cal1")
    val Cal2 = Symbol("Cal2")
    val Cal3 = Symbol("Cal3")
    val Cal4 = Symbol("Cal4")
    val Cal5 = Symbol("Cal5")

  }
}
