/*
 * Lists the PSoC commands as one SymbolList: Nothing for no pending command, start and stop of a
 * function, two kinds of reset, EEPROM clearing, and a pair that toggles production access.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/** PSoC commands for BPC. */
object PSoCCmd extends SymbolList("PSoC commands.") {
  val Nothing = Symbol("Nothing", "Nothing to do.")
  val Stop = Symbol("Stop", "Stop the function")
  val Start = Symbol("Start", "Start the function")
  val Reset = Symbol("Reset", "Execute software reset of PSoC.")
  val EnterBootloader = Symbol("EnterBootloader", "Reset PSoC and enter bootloader mode.")
  /**
   * Clearing the EEPROM also soft-resets the PSoC, so it acts as a reset as well.
   */
  val ClearEEPROM = Symbol("ClearEEPROM", "Clear EEPROM and soft-reset PSoC.")
  val DisableProductionAccess = Symbol("DisableProductionAccess", "Disables access for production use.")
  val EnableProductionAccess = Symbol("EnableProductionAccess", "Enables access for production use.")
}
