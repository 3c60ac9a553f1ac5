/*
 * Declares the two-symbol list that tells whether a device runs in its primary (Automatic) or
 * secondary (Manual) mode.
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object Mode extends SymbolList{

  /**
   * Follows the "common." prefix used by the shared lists, which keeps this name from clashing
   * with device-specific lists.
   */
  override val uniqueName: String = "common.Mode"

  val Manual =     Symbol(name = "Manual", description = "The devices secondary mode of operation (Sub-Function " +
                                                         "e.g. RPM for centrifuge")

  val Automatic =  Symbol(name = "Automatic", description = "The devices primary mode of operation (Function e.g. " +
                                                            "RCF for centrifuge)")
}
