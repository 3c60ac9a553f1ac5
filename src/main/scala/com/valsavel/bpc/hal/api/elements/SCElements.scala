/*
 * Defines fixed-name ChildReference constants. Each name string is its identifier minus the
 * Element suffix, such as AgitationExtension, MotorType and Torque.
 */
package com.valsavel.bpc.hal.api.elements

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object SCElements {
  val AgitationExtensionElement = ChildReference("AgitationExtension")
  val MotorTypeElement = ChildReference("MotorType")
  val DirSPElement = ChildReference("DirSP")
  val DirPVElement = ChildReference("DirPV")
  val PowerConsumptionElement = ChildReference("PowerConsumption")
  val TorqueElement = ChildReference("Torque")
  /**
   * NMin and NMax are two separate children rather than a single range node like FlowRange.
   */
  val NMinElement = ChildReference("NMin")
  val NMaxElement = ChildReference("NMax")
}
