/*
 * Describes where one board position's temperature measurement values live in the information
 * model. The extensions node is resolved once, and two sensors hang below it: culture broth with
 * calibration and actuator without. Each Sensor appends five value elements to its own base path.
 * SensorWithCalibration adds a calibration sub-node with a command, a state and three Double
 * parameters. The constructor is private, and the companion creates the Left and Right instances.
 */
package com.valsavel.bpc.hal.api.paths

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.renvaro.controller.common.informationmodel.symbollists.Cal.{State, Cmd}
import com.renvaro.controller.common.informationmodel.symbollists.Availability
import com.valsavel.bpc.realm.{BpcDeviceRealm, Position}
import com.valsavel.bpc.hal.api.common.elements.{CalibrationElements, MainBoardElements, ComponentTreeElements}
import com.valsavel.bpc.symbollists.SensorConnection
import com.renvaro.controller.common.informationmodel.constants.DeviceElements.ComponentsElement
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.{ActuatorElement => _, _}
import com.valsavel.bpc.hal.api.elements.TMElements._
import ValueType._
import CalibrationElements._

// Teilmodel Temperaturemeasurement
case class TemperatureMeasurementPaths private (position: Position) {

  val extensionsPath: Path = BpcDeviceRealm resolvePath (
    ComponentsElement /
      ComponentTreeElements.MainBoardElement /
      ComponentsElement /
      MainBoardElements.partitionElement(position) /
      ComponentsElement /
      MainBoardElements.TemperatureMeasurementElement /
      ExtensionsElement
    )

  /**
   * A nested object is built on first access, after the constructor has set extensionsPath, so its
   * paths never see a null prefix.
   */
  object Culture extends SensorWithCalibration(extensionsPath / CultureBrothElement)

  /**
   * ActuatorElement here is the TMElements one, because the import hides the FunctionSubElements
   * name.
   */
  object Actuator extends Sensor(extensionsPath / ActuatorElement)

  /**
   * The Sensor constructor runs first, so the five readings exist before the calibration paths are
   * built beneath basePath / CalibrationElement.
   */
  class SensorWithCalibration(basePath: Path) extends Sensor(basePath) {
    val calibrationPath = basePath / CalibrationElement

    val CalCmd = TypedPath[Cmd.Symbol](calibrationPath / CalCmdElement)
    val CalState = TypedPath[State.Symbol](calibrationPath / CalStateElement)
    val CalPar = TypedPath[Double](calibrationPath / CalParElement)
    val CalRefT = TypedPath[Double](calibrationPath / CalRefTElement)
    val CalRefR = TypedPath[Double](calibrationPath / CalRefRElement)

  }

  /**
   * basePath is a public val, so callers can reach the sensor node itself as well as its typed
   * children.
   */
  class Sensor(val basePath: Path) {
    val Available = TypedPath[Availability.Symbol](basePath / AvailableElement)
    val Connection = TypedPath[SensorConnection.Symbol](basePath / ConnectionElement)
    val UPV = TypedPath[Double](basePath / UPVElement)
    val PVRaw = TypedPath[Double](basePath / PVRawElement)
    val PV = TypedPath[Double](basePath / PVElement)

  }

}

/**
 * Holds one shared instance per position, each created when the companion is first used.
 */
object TemperatureMeasurementPaths {
  val Left = TemperatureMeasurementPaths(Position.Left)
  val Right = TemperatureMeasurementPaths(Position.Right)

}
