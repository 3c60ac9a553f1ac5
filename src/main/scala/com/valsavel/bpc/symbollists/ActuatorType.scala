/*
 * Symbol list telling whether an actuator's heating or cooling element includes PT1000
 * measurement, which decides whether cascade control is possible.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object ActuatorType extends SymbolList("In case the heating-/ cooling-element is part of an actuator with pt1000 measurement, a cascade control is possible.") {

  val PT1000NotIntegrated = Symbol("PT1000NotIntegrated", "Cascade control not possible.")
  val PT1000Integrated = Symbol("PT1000Integrated", "Cascade control possible.")
}
