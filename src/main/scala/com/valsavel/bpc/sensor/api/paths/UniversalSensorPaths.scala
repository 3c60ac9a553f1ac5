/*
 * Builds the typed information-model paths for one universal sensor, which is identified by a
 * board position and a sensor index. Values at the base level sit under the realm-resolved path
 * from basePath. Subclasses decide where the control function and hardware nodes live by
 * implementing controlFunctionPath and hardwarePath. Each val is computed once at construction
 * from those roots and pairs a path with the value type expected there. The calibration and sensor
 * values hang off the control function's Extensions node.
 */
package com.valsavel.bpc.sensor.api.paths

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants.BaseElements.{ GeneralElementName, ItemNameElement }
import com.renvaro.controller.common.informationmodel.constants.DeviceElements.ComponentsElement
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.{ AvailableElement, ExtensionsElement, PVElement, PVRawElement }
import com.renvaro.controller.common.informationmodel.constants.device.ComponentElements.OperationalReadinessElement
import com.renvaro.controller.common.informationmodel.structure.{ ChildReference, Path }
import com.renvaro.controller.common.informationmodel.symbollists.{ Availability, OperationalReadiness => OperationalReadinessList }
import com.valsavel.bpc.hal.api.common.elements.ComponentTreeElements.sensorBoardElement
import com.valsavel.bpc.hal.api.common.elements.SensorBoardElements.universalSensorElementForIndex
import com.valsavel.bpc.realm.{ BpcDeviceRealm, Position }
import com.valsavel.bpc.sensor.api.elements.SensorElements
import com.valsavel.bpc.symbollists.{ CalError, CalSubState => CalSubStateList, CommunicationInterface => CommunicationInterfaceList, CommunicationProtocol => CommunicationProtocolList, SensorTechnology => SensorTechnologyList }
import org.joda.time.Duration

abstract class UniversalSensorPaths(position: Position, universalSensorIndex: Int) {
  /**
   * As a def, this is recomputed on each call, and each base-level TypedPath below captures its
   * result once. The path runs Components, the board element for the position, Components again,
   * then the element for the sensor index, and the realm resolves it into a full path.
   */
  def basePath: Path = {
    BpcDeviceRealm.resolvePath(
      ComponentsElement /
        sensorBoardElement(position) /
        ComponentsElement /
        universalSensorElementForIndex(universalSensorIndex))
  }

  /**
   * Both are read while this class is still being constructed, because the vals below use them.
   * Subclasses must supply them as defs or as values that are ready before their own body runs,
   * since a plain val override is still null at that point.
   */
  def controlFunctionPath: Path
  def hardwarePath: Path

  /**
   * Root for the calibration values below, under the control function's Extensions node.
   */
  private[this] val calibrationExtension = controlFunctionPath / ExtensionsElement / ChildReference("Calibration")
  private[this] val sensorExtension = controlFunctionPath / ExtensionsElement / ChildReference("Sensor")

  val OperationalReadiness = TypedPath[OperationalReadinessList.Symbol](basePath / OperationalReadinessElement)
  val ItemName = TypedPath[String](basePath / ItemNameElement)
  val DigitalManufacturer = TypedPath[String](basePath / GeneralElementName / ChildReference("DigitalManufacturer"))

  val SensorTechnology = TypedPath[SensorTechnologyList.Symbol](hardwarePath / SensorElements.SensorTechnologyElement)

  val PV = TypedPath[Double](controlFunctionPath / PVElement)
  val Available = TypedPath[Availability.Symbol](hardwarePath / AvailableElement)
  val CommunicationInterface = TypedPath[CommunicationInterfaceList.Symbol](hardwarePath / ChildReference("CommunicationInterface"))
  val CommunicationProtocol = TypedPath[CommunicationProtocolList.Symbol](hardwarePath / ChildReference("CommunicationProtocol"))
  /**
   * Its value is itself a Path rather than a scalar, so reading it yields another model location.
   */
  val InternalModelLink = TypedPath[Path](hardwarePath / ChildReference("InternalModelLink"))

  // Sensor Extension
  val PVRaw = TypedPath[Double](sensorExtension / PVRawElement)
  val LowPassFilterDuration = TypedPath[Duration](sensorExtension / ChildReference("LowPassFilterDuration"))
  val TemperatureCompensationPV = TypedPath[Double](sensorExtension / ChildReference("TemperatureCompensationPV"))

  // Calibration Extension
  val CalSubState = TypedPath[CalSubStateList.Symbol](calibrationExtension / ChildReference("CalSubState"))
  val CalErrorReason = TypedPath[CalError.Symbol](calibrationExtension / ChildReference("CalErrorReason"))
  val Offset = TypedPath[Double](calibrationExtension / ChildReference("Offset"))
  val Slope = TypedPath[Double](calibrationExtension / ChildReference("Slope"))
  val FirstReferencePoint = TypedPath[Double](calibrationExtension / ChildReference("FirstReferencePoint"))
  val SecondReferencePoint = TypedPath[Double](calibrationExtension / ChildReference("SecondReferencePoint"))
  val CalTPV0 = TypedPath[Double](calibrationExtension / ChildReference("CalTPV0"))
  val CalTPV1 = TypedPath[Double](calibrationExtension / ChildReference("CalTPV1"))
}
