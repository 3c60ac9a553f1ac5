/*
 * Declares the symbol list of generic quality levels attached to internal model values, identified
 * by its unique name.
 */
package com.renvaro.controller.common.informationmodel.internalmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
 * Symbollist to define a generic quality of an associated internal model value.
 */
object Quality extends SymbolList(description = "Generic quality of an associated internal model value.") {
  override def uniqueName = "iim.Quality"

  /**
   * Each of the four symbols pairs a short name with a human-readable description.
   */
  val Unknown = Symbol(
    "Unknown",
    "Quality of associated value is unknown.")

  val Good = Symbol(
    "Good",
    "Quality of associated value is good.")

  val Uncertain = Symbol(
    "Uncertain",
    "Quality of associated value is uncertain.")

  val Bad = Symbol(
    "Bad",
    "Quality of associated value is bad.")
}
