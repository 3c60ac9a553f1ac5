/*
 * Lists the kinds of MFC gas mixer as named symbols, where Unknown stands for having no gas mixer.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
 * Gas mixer: continuous or sequential
 */
object MfcMixer  extends SymbolList("MFC gas mixer.") {
  val Unknown = Symbol("Unknown", "No gas mixer.")
  val Continuous = Symbol("Continuous", "Continuous gas mixer.")
  val Sequential = Symbol("Sequential", "Sequential gas mixer.")
}
