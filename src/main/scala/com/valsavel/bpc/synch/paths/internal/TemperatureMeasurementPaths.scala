/*
 * Defines typed paths into the temperature-measurement subtree, which sits at numbered element 3
 * under a position's tsc path. Sensor exposes connection, UPV, raw and processed value leaves
 * relative to whatever base path it is given. SensorWithCalibration adds the calibration leaves
 * under that same base. Actuator and Culture are per-instance objects that apply these shapes to
 * their own elements below tmPath.
 */
package com.valsavel.bpc.synch.paths.internal

import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.symbollists.Cal
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.valsavel.bpc.hal.api.common.elements.CalibrationElements
import com.valsavel.bpc.hal.api.elements.TMElements
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.symbollists.SensorConnection

object TemperatureMeasurementPaths {
  /**
   * Matches the literal numbered element used for tmPath, so both must change together.
   */
  val temperatureMeasurementIndex = 3; // Position of the temperature tree in the tsc controller object
  /**
   * Prebuilt instances for the two positions, created when the companion object is first accessed.
   */
  val Left = TemperatureMeasurementPaths(Position.Left)
  val Right = TemperatureMeasurementPaths(Position.Right)
}

case class TemperatureMeasurementPaths private (position: Position) {
  val tmPath = position.tscPath/ BaseElements.numberedElement(3)

  class Sensor(basePath: Path) {
    val Connection = TypedPath[SensorConnection.Symbol](basePath / TMElements.ConnectionElement)(SensorConnection.ValueType)
    val UPV = TypedPath[Float](basePath / TMElements.UPVElement)
    val PVRaw = TypedPath[Float](basePath / FunctionSubElements.PVRawElement)
    val PV = TypedPath[Float](basePath / FunctionSubElements.PVElement)
  }

  /**
   * The calibration leaves share the sensor's base path rather than a sub-element, so they sit
   * beside Connection and PV.
   */
  class SensorWithCalibration(basePath: Path) extends Sensor(basePath) {
    val CalCmd = TypedPath[Cal.Cmd.Symbol](basePath / CalibrationElements.CalCmdElement)(Cal.Cmd.ValueType)
    val CalState = TypedPath[Cal.State.Symbol](basePath / CalibrationElements.CalStateElement)(Cal.State.ValueType)
    val CalPar = TypedPath[Float](basePath / CalibrationElements.CalParElement)
    val CalRefT = TypedPath[Float](basePath / CalibrationElements.CalRefTElement)
    val CalRefR = TypedPath[Float](basePath / CalibrationElements.CalRefRElement)
  }

  /**
   * Actuator gets only the plain sensor leaves and no calibration paths, unlike Culture below.
   */
  object Actuator extends Sensor(tmPath / TMElements.ActuatorElement)

  object Culture extends SensorWithCalibration(tmPath / TMElements.CultureBrothElement)

}
