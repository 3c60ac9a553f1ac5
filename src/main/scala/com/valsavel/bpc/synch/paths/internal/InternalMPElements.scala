/*
 * Each value wraps one fixed string in a ChildReference, so it can be appended to a Path with /
 * when addressing a device value.
 */
package com.valsavel.bpc.synch.paths.internal

import com.renvaro.controller.common.informationmodel.structure.ChildReference

/**
  * Specific path elements for internally connected devices
  */
object InternalMPElements {

  val DirSPElement = ChildReference("DirSP")
  val DirPVElement = ChildReference("DirPV")
  val FSPElement = ChildReference("FSP")
  val FPVElement = ChildReference("FPV")
  val FSPMinElement = ChildReference("FSPMin")
  val FSPMaxElement = ChildReference("FSPMax")
  val VSPElement = ChildReference("VSP")
  val VPVElement = ChildReference("VPV")
  val VPVTotElement = ChildReference("VPVTot")
  /**
   * NSP, NPV, NMin and NMax repeat strings also defined in InternalSCElements; they are separate
   * values with equal names.
   */
  val NSPElement = ChildReference("NSP")
  val NPVElement = ChildReference("NPV")
  val GearRatioElement = ChildReference("GearRatio")
  val NMinElement = ChildReference("NMin")
  val NMaxElement = ChildReference("NMax")

}
