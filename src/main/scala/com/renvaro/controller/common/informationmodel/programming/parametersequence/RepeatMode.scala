/*
 * Declares the repeat modes of a parameter sequence as named, described symbols in a symbol list:
 * run once, stay in the last step, or repeat everything.
 */
package com.renvaro.controller.common.informationmodel.programming.parametersequence

import com.renvaro.controller.common.informationmodel.variables.{CommonSymbolListNaming, SymbolList}

/**
 * Declaration of symbolic value "RepeatModes"
 */
object RepeatMode extends SymbolList with CommonSymbolListNaming {
  val NoRepeat = Symbol(name = "NoRepeat", description = "Run the sequence only once")
  /**
   * Unlike NoRepeat, the sequence does not end by itself in this mode.
   */
  val StayInLastStep = Symbol(name = "StayInLastStep", description = "Stay in last step until manually stopped")
  val RepeatAll = Symbol(name = "RepeatAll", description = "Repeat the whole program")
}
