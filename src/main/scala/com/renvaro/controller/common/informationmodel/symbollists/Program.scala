package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
 * The common program related states which will and should exist on all devices.
 */
object Program
{
  /**
   * The state of a Program
   */
  object State extends SymbolList
  {
    override val uniqueName: String = "common.Program.State"
    val Ready        = Symbol(name = "Ready",        description = "Program is ready to start")
    /**
     * Incompatible means the program holds invalid values, so it is not ready to start.
     */
    val Incompatible = Symbol(name = "Incompatible", description = "Program contains invalid values")
    val Running      = Symbol(name = "Running",      description = "Program is running")
    /**
     * Stopped means the program was ended before completion, and Finished means it ran to the end.
     */
    val Stopped      = Symbol(name = "Stopped",      description = "A program has been stopped.")
    val Finished     = Symbol(name = "Finished",     description = "A program has been completed.")
  }
}
