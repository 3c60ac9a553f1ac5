package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
  * Contains all symbols related to the "Centrifuge" common information model object.
  */
object Centrifuge {

  /**
    * Contains the operation modes for the centrifuge. Not defined in the information model and therefore also not valid in all
    * systems.
    */
  object OperationMode extends SymbolList {

    /**
     * Scoped under common.Centrifuge rather than a flat common name, since this list is outside
     * the information model.
     */
    override val uniqueName: String = "common.Centrifuge.OperationMode"

    val Normal = Symbol("Normal", "Normal centrifuge operation mode")
    val FastTemp = Symbol("FastTemp", "Centrifuge is running in fast temp mode")
    val Short = Symbol("Short", "Centrifuge is running in short mode")

  }

  /**
    * Contains the available commands for operation of the centrifuge. Not defined in the information model and therefore also not
    * valid in all systems.
    */
  object CmdExt extends SymbolList {

    /**
     * Repeats Nothing, Stop and Start from Cmd and adds StartFastTemp and StartShort, which are
     * named after the FastTemp and Short modes in OperationMode.
     */
    override val uniqueName: String = "common.Centrifuge.CmdExt"

    val Nothing = Symbol("Nothing", "No command pending")
    val Stop = Symbol("Stop", "Stop the function")
    val Start = Symbol("Start", "Start the function")
    val StartFastTemp = Symbol("StartFastTemp", "Start fast temp is a centrifuge specific function")
    val StartShort = Symbol("StartShort", "Start short is a centrifuge specific function")

  }

}
