/*
 * Lists five power symbols named common.SubState, including two transitional ones; labels Off, On
 * and Error repeat State's labels but belong to this separate list.
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object SubState extends SymbolList {

  override val uniqueName: String = "common.SubState"

  val Off       = Symbol("Off",      "Really powered off")
  val Starting  = Symbol("Starting", "Powered off but starting")
  val On        = Symbol("On",       "Really powered on")
  val Stopping  = Symbol("Stopping", "Powered on but stopping")
  val Error     = Symbol("Error",    "Some error sub state")
}
