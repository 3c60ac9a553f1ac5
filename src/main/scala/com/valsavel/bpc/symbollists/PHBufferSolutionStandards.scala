/*
 * Lists the buffer solution standards for pH calibration, where None leaves the temperature
 * dependency to the user.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object PHBufferSolutionStandards extends SymbolList("Buffer solution standards for pH calibration.") {
  /**
   * Replaces the inherited unique name with the fixed string bpc.BSS.
   */
  override def uniqueName: String = "bpc.BSS"

  /**
   * Within this object, None refers to this symbol, not Scala's Option None.
   */
  val None = Symbol("None", "User calculates temperature dependency of buffer solutions.")
  val Hamilton = Symbol("Hamilton", "Hamilton standard.")
  val MerckTitrisol = Symbol("MerckTitrisol", "MerckTitrisol standard.")
  val DIN19267 = Symbol("DIN19267", "DIN19267 standard.")
  val NistStandard = Symbol("NistStandard", "NistStandard standard.")
  val MettlerToledo = Symbol("MettlerToledo", "MettlerToledo standard.")
  val Radiometer = Symbol("Radiometer", "Radiometer standard.")
}
