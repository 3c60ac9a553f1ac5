/*
 * Lists the biological process classifications as SymbolList symbols, each made from an identifier
 * spelled like its val name and a readable description, with the list's own description passed to
 * SymbolList.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/** Biological classification of a process. */
object ProcessType extends SymbolList("Biological classification of a process.") {
  /**
   * The first argument must stay equal to the val name, while the second is free descriptive text.
   */
  val MicrobialFermentation = Symbol("MicrobialFermentation", "Microbial fermentation")
  val CellCultivation       = Symbol("CellCultivation", "Cell culture cultivation")
  val StemCellCultivation   = Symbol("StemCellCultivation", "Stem cell cultivation")
  val FungalCulture         = Symbol("FungalCulture", "Fungal culture")
  val PlantCellCulture      = Symbol("PlantCellCulture", "Plant cell culture")
  val InsectCellCulture     = Symbol("InsectCellCulture", "Insect cell culture")
}
