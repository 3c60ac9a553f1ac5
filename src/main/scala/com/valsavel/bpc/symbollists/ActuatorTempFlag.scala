/*
 * Two symbols flag whether an actuator is over temperature; neither carries a description.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object ActuatorTempFlag extends SymbolList {

  val NoOverTemp = Symbol("NoOverTemp")
  val OverTemp = Symbol("OverTemp")
}
