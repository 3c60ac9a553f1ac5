/*
 * Calibration child names as ChildReference constants, each created once when the object is first
 * used and shared by every caller.
 */
package com.renvaro.controller.common.informationmodel.constants

import com.renvaro.controller.common.informationmodel.structure.ChildReference

/**
 * Elements for Calibration purposes.
 */
object CalibrationElements {

  val OffsetElement = ChildReference("Offset")
  val CalibrationElement = ChildReference("Calibration")
  val CalibrationStateElement = ChildReference("CalibrationState")
  val Cal0Element = ChildReference("Cal0")
  val Cal1Element = ChildReference("Cal1")

}
