/*
 * Declares the template-type symbol list: Unknown plus the two types Microbial and CellCulture.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object TemplateType extends SymbolList("The type of a template in line with which type of process/experiment is run."+
    " For now (MSP) there are essentially only two types."){
  /**
   * Per its description, this covers the case where no template is likely selected.
   */
  val Unknown = Symbol("Unknown", "Unknown type of template, probably no template is currently selected.")
  val Microbial = Symbol("Microbial", "Microbial template")
  val CellCulture = Symbol("CellCulture", "Cell culture template")
}
