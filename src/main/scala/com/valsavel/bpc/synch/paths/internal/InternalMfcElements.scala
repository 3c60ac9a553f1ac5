/*
 * Wraps each child name in a ChildReference for building Paths. These names keep a dot inside,
 * such as F.SP, unlike the undotted FSP in InternalMPElements.
 */
package com.valsavel.bpc.synch.paths.internal

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object InternalMfcElements {

  val FSPElement  = ChildReference("F.SP")
  val FPVElement  = ChildReference("F.PV")
  val XO2SPElement = ChildReference("XO2.SP")
  val XO2PVElement = ChildReference("XO2.PV")
  val XCO2SPElement = ChildReference("XCO2.SP")
  val XCO2PVElement = ChildReference("XCO2.PV")
  val XN2PVElement = ChildReference("XN2.PV")
  val TcycleElement = ChildReference("Tcycle")
  val VPVtotElement = ChildReference("VPVtot")

}
