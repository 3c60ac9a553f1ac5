/*
 * Holds fixed-name ChildReference constants for MFC children: group nodes, one node per gas,
 * availability flags, a flow range and further setting names. Two identifier sets, such as
 * MfcN2Element and N2Element, carry identical name strings.
 */
package com.valsavel.bpc.hal.api.elements

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object MFCElements {
  val MFCElement = ChildReference("MFC")
  val OverlayElement = ChildReference("Overlay")
  val SubmerseElement = ChildReference("Submerse")

  /**
   * The name strings keep an underscore that the identifiers drop, as in MFC_N2.
   */
  val MfcN2Element = ChildReference("MFC_N2")
  val MfcAirElement = ChildReference("MFC_Air")
  val MfcO2Element = ChildReference("MFC_O2")
  val MfcCO2Element = ChildReference("MFC_CO2")

  val MixerElement = ChildReference("Mixer")
  /**
   * Repeats MfcN2Element's name MFC_N2, and the Air, O2 and CO2 values below repeat their Mfc
   * counterparts in the same way.
   */
  val N2Element = ChildReference("MFC_N2")
  val AirElement = ChildReference("MFC_Air")
  val O2Element = ChildReference("MFC_O2")
  val CO2Element = ChildReference("MFC_CO2")

  val HardwareAvailableElement = ChildReference("HardwareAvailable")
  val GasSupplyAvailableElement = ChildReference("GasSupplyAvailable")

  val FlowRangeElement = ChildReference("FlowRange")

  val VPVTotElement = ChildReference("VPVTot")
  val XCorrElement = ChildReference("XCorr")
  val XCorrModeElement = ChildReference("XCorrMode")
  val TypeElement = ChildReference("Type")
  val GasInputElement = ChildReference("GasInput")
  val FlowElement = ChildReference("Flow")
  val XO2Element = ChildReference("XO2")
  val XCO2Element = ChildReference("XCO2")
  val XN2Element = ChildReference("XN2")
  val TCycleElement = ChildReference("TCycle")
}
