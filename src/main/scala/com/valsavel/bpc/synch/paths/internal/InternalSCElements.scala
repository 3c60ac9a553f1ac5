/*
 * Defines ChildReference names for building Paths of internally connected devices, one fixed
 * string per value.
 */
package com.valsavel.bpc.synch.paths.internal

import com.renvaro.controller.common.informationmodel.structure.ChildReference

/**
  * Specific path elements for internally connected devices
  */
object InternalSCElements {

  /**
   * The NSP, NPV, NMin and NMax strings equal those in InternalMPElements, so either object yields
   * identical path segments.
   */
  val NSPElement = ChildReference("NSP")
  val NPVElement = ChildReference("NPV")
  val NMinElement = ChildReference("NMin")
  val NMaxElement = ChildReference("NMax")
  val MotorElement = ChildReference("Motor")
  val TypeElement = ChildReference("Type")
  val PowerElement = ChildReference("Power")
  val TAgitPVElement = ChildReference("TAgitPV")
  val PPVElement = ChildReference("PPV")

}
