/*
 * Fixed child references naming the calibration nodes of the information model. They cover the
 * calibration container, command, state and parameter nodes, numbered calibration entries,
 * reference and result pairs, TPV entries, the last-calibration record and two tube inner
 * diameters.
 */
package com.valsavel.bpc.hal.api.common.elements

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object CalibrationElements {

  val CalibrationElement = ChildReference("Calibration")

  val CalCmdElement = ChildReference("CalCmd")
  val CalStateElement = ChildReference("CalState")
  val CalParElement = ChildReference("CalPar")

  val FCalElement = ChildReference("FCal")
  val Cal0Element = ChildReference("Cal0")
  val Cal1Element = ChildReference("Cal1")
  val Cal2Element = ChildReference("Cal2")
  /**
   * Reference and result entries come in numbered pairs from 0 to 4, while the `Cal` entries above
   * stop at 2.
   */
  val CalRef0Element = ChildReference("CalRef0")
  val CalRes0Element = ChildReference("CalRes0")
  val CalRef1Element = ChildReference("CalRef1")
  val CalRes1Element = ChildReference("CalRes1")
  val CalRef2Element = ChildReference("CalRef2")
  val CalRes2Element = ChildReference("CalRes2")
  val CalRef3Element = ChildReference("CalRef3")
  val CalRes3Element = ChildReference("CalRes3")
  val CalRef4Element = ChildReference("CalRef4")
  val CalRes4Element = ChildReference("CalRes4")

  val CalRefTElement = ChildReference("CalRefT")
  val CalRefRElement = ChildReference("CalRefR")

  /**
   * The Scala names use `Tpv` but the model names are spelled `CalTPV`, so search by the string
   * when matching model paths.
   */
  val CalTpvElement = ChildReference("CalTPV")
  val CalTpv0Element = ChildReference("CalTPV0")
  val CalTpv1Element = ChildReference("CalTPV1")
  val CalTpv2Element = ChildReference("CalTPV2")

  val LastCalibrationElement = ChildReference("LastCalibration")

  /**
   * The Scala names are shortened, while the model names spell out `InnerDiameter` in full.
   */
  val SmallTubeIDElement = ChildReference("SmallTubeInnerDiameter")
  val BigTubeIDElement = ChildReference("BigTubeInnerDiameter")

}
