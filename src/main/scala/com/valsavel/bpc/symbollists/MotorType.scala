/*
 * Names the agitation motor types the controller supports, with Unknown for a motor whose type is
 * not identified.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object MotorType extends SymbolList("Types of supported agitation motors.") {
  val Unknown = Symbol("Unknown", "Unknown motor type.")
  val TB200 = Symbol("TB200", "Teknic M-2341Y motor.")
  val MD30 = Symbol("MD30", "Maxon MD30 motor.")
  val MD40 = Symbol("MD40", "Maxon MD40 motor.")
  val FI30 = Symbol("FI30", "Faulhaber 3268 motor.")
}
