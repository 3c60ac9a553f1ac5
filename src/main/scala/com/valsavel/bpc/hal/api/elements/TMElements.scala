/*
 * Defines four ChildReference constants, each wrapping the child node name its val name begins
 * with.
 */
package com.valsavel.bpc.hal.api.elements

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object TMElements {
  val CultureBrothElement = ChildReference("CultureBroth")
  val ActuatorElement = ChildReference("Actuator")
  val UPVElement = ChildReference("UPV")
  val ConnectionElement = ChildReference("Connection")
}
