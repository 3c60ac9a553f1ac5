/*
 * Builds the typed information-model paths for one level sensor, identified by board position and
 * sensor index. Every path starts from basePath. The boolean PV sits under one Extensions/Sensor
 * level, while the raw value and tuning parameters sit under a second, nested one.
 */
package com.valsavel.bpc.sensor.api.paths

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._
import com.renvaro.controller.common.informationmodel.constants.DeviceElements
import com.renvaro.controller.common.informationmodel.structure.PathElement.elementToPath
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.valsavel.bpc.hal.api.common.elements.{ComponentTreeElements, SensorBoardElements}
import com.valsavel.bpc.realm.{BpcDeviceRealm, Position}
import com.valsavel.bpc.sensor.api.elements.LevelSensorElements._
import com.valsavel.bpc.sensor.api.elements.SensorElements
import SensorElements._
import DeviceElements._
import org.joda.time.Duration

case class LevelSensorPaths(position: Position,
                       levelSensorIndex: Int) {

  /**
   * Resolved through the device realm from the components tree: the sensor board at the given
   * position, then its level sensors list, then the numbered entry for levelSensorIndex.
   */
  val basePath = BpcDeviceRealm.resolvePath(ComponentsElement /
    ComponentTreeElements.sensorBoardElement(position) /
    ComponentsElement /
    SensorBoardElements.LevelSensorsElement /
    ComponentsElement /
    numberedSensor(levelSensorIndex))

  private[this] val sensorExtensionPath = basePath /
    ExtensionsElement /
    SensorElement

  /**
   * Appends a second Extensions/Sensor pair onto sensorExtensionPath, so the paths built from it
   * lie one extension level deeper than PVPath.
   */
  private[this] val controlExtensionPath = sensorExtensionPath /
    ExtensionsElement /
    SensorElement

  val PVPath = TypedPath[Boolean](sensorExtensionPath / PVElement)(ValueType.BooleanValueType)

  val PVRawPath = TypedPath[Double](controlExtensionPath / PVRawElement)(ValueType.DoubleValueType)

  val DelayPath = TypedPath[Duration](controlExtensionPath / DelayElement)(ValueType.DurationValueType)

  val ThresholdPath = TypedPath[Double](controlExtensionPath / ThresholdElement)(ValueType.DoubleValueType)

  val HysteresisPath = TypedPath[Double](controlExtensionPath / HysteresisElement)(ValueType.DoubleValueType)

}
