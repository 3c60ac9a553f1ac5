/*
 * Builds typed addresses into the information model for sensor values, calibration data and
 * settings, so other code can read or write them with a fixed value type. The abstract base
 * derives a component path from the position's sensor path and a numbered element. Channel-1 and
 * sensor-system entries are appended directly to that path, while most others go through
 * resolvePath from PathResolving. Two case classes add dissolved-oxygen and pH entries on top of
 * the shared set. Level sensors use a separate class with no resolvePath, fixed under numbered
 * element 4.
 */
package com.valsavel.bpc.synch.paths.internal

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path, PathResolving}
import com.renvaro.controller.common.informationmodel.symbollists.{Availability, Cal}
import com.renvaro.controller.common.informationmodel.variables.ValueType.{BooleanValueType, FloatValueType, StringValueType}
import com.valsavel.bpc.hal.api.common.elements.CalibrationElements
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.sensor.api.elements.SensorElements
import com.valsavel.bpc.symbollists.{CommunicationProtocol, CommunicationInterface, CalError}
import com.valsavel.bpc.symbollists.SensorTechnology
import com.valsavel.bpc.symbollists.DOSensorManufacturer

object SensorPaths {

  abstract class UniversalSensorPaths(position: Position, universalSensorIndex: Int, sensorTechnology: SensorTechnology.Symbol) extends PathResolving {
    /**
     * Root of every path in this class, built from the position's sensor path plus the numbered
     * element for universalSensorIndex; protected[this] keeps it out of reach of other instances,
     * so callers see only the typed paths and basePath.
     */
    protected[this] val componentPath: Path = position.snsPath / BaseElements.numberedElement(universalSensorIndex)
    /**
     * Appends a child named after the technology symbol's name, so two instances with equal index
     * but different technology get different base paths.
     */
    val basePath = componentPath / ChildReference(sensorTechnology.name)

    /**
     * Available and PV are written out under the channel-1 element rather than passed to
     * resolvePath.
     */
    val Available = TypedPath[Availability.Symbol](componentPath / SensorElements.Channel1Element / FunctionSubElements.AvailableElement)
    val PV = TypedPath[Float](componentPath / SensorElements.Channel1Element / FunctionSubElements.PVElement)
    /**
     * Everything passed to resolvePath gives only the element; where it lands is decided by
     * PathResolving, not here.
     */
    val PVRaw = TypedPath[Float](resolvePath(FunctionSubElements.PVRawElement))
    val Tf = TypedPath[Float](resolvePath(SensorElements.TfElement))

    val Cal0 = TypedPath[Float](resolvePath(CalibrationElements.Cal0Element))
    val Cal1 = TypedPath[Float](resolvePath(CalibrationElements.Cal1Element))

    val CalCmd = TypedPath[Cal.Cmd.Symbol](resolvePath(CalibrationElements.CalCmdElement))
    val CalState = TypedPath[Cal.State.Symbol](resolvePath(CalibrationElements.CalStateElement))
    val CalRef0 = TypedPath[Float](resolvePath(CalibrationElements.CalRef0Element))
    val CalRef1 = TypedPath[Float](resolvePath(CalibrationElements.CalRef1Element))
    val CalTPV0 = TypedPath[Float](resolvePath(CalibrationElements.CalTpv0Element))
    val CalTPV1 = TypedPath[Float](resolvePath(CalibrationElements.CalTpv1Element))
    val CalRes0 = TypedPath[Float](resolvePath(CalibrationElements.CalRes0Element))
    val CalRes1 = TypedPath[Float](resolvePath(CalibrationElements.CalRes1Element))

    val TCompPV = TypedPath[Float](resolvePath(SensorElements.TCompPVElement))

    /**
     * The sensor-system children are addressed by string literals, so renaming those model
     * elements needs a matching change here; the type is fully qualified because CalSubState is
     * not imported.
     */
    val CalSubState = TypedPath[com.valsavel.bpc.symbollists.CalSubState.Symbol](componentPath / SensorElements.SensorSystem / ChildReference("CalSubState"))
    val CalErrorReason = TypedPath[CalError.Symbol](componentPath / SensorElements.SensorSystem / ChildReference("CalErrorReason"))
    val DigitalManufacturer = TypedPath[String](componentPath / SensorElements.SensorSystem / ChildReference("Manufacturer"))
    val CommunicationInterfaceTP = TypedPath[CommunicationInterface.Symbol](componentPath / SensorElements.SensorSystem / ChildReference("CommunicationInterface"))
    val CommunicationProtocolTP = TypedPath[CommunicationProtocol.Symbol](componentPath / SensorElements.SensorSystem / ChildReference("CommunicationProtocol"))
    val SensorTechnologyChannel1 = TypedPath[SensorTechnology.Symbol](componentPath / SensorElements.Channel1Element / SensorElements.SensorTechnologyElement)
  }

  /**
   * Adds a temperature-compensation coefficient and an analog manufacturer typed by the DO
   * manufacturer list, next to the inherited string-typed DigitalManufacturer.
   */
  case class DOPaths(position: Position,
                      universalSensorIndex: Int,
                      sensorTechnology: SensorTechnology.Symbol) extends UniversalSensorPaths(position, universalSensorIndex, sensorTechnology) {
    val TCompCoeff = TypedPath[Float](resolvePath(SensorElements.TCompCoeffElement))
    val AnalogManufacturer = TypedPath[DOSensorManufacturer.Symbol](resolvePath(SensorElements.AnalogManufacturer))

  }

  /**
   * Adds entries for a third calibration point (Cal2, CalRes2, CalTPV2) plus CalRef3 to the
   * inherited two-point set.
   */
  case class PHPaths(position: Position,
                      universalSensorIndex: Int,
                      sensorTechnology: SensorTechnology.Symbol) extends UniversalSensorPaths(position, universalSensorIndex, sensorTechnology) {
    val CalRef3 = TypedPath[Float](resolvePath(CalibrationElements.CalRef3Element))
    val Cal2 = TypedPath[Float](resolvePath(CalibrationElements.Cal2Element))
    val CalRes2 = TypedPath[Float](resolvePath(CalibrationElements.CalRes2Element))
    val CalTPV2 = TypedPath[Float](resolvePath(CalibrationElements.CalTpv2Element))
  }

  /**
   * Stands alone without PathResolving: levelSensorIndex 2 yields snsPath / numberedElement(4) /
   * numberedSensor(2), and every member appends one element to that.
   */
  case class LevelSensorPaths(position: Position, levelSensorIndex: Int) {

    val basePath: Path = position.snsPath / BaseElements.numberedElement(4) / SensorElements.numberedSensor(levelSensorIndex)
    val PVRawPath = TypedPath[Float](basePath / FunctionSubElements.PVRawElement)
    /**
     * PV is typed Boolean here, unlike the Float PV of the universal sensors, while the raw value
     * stays Float.
     */
    val PVPath = TypedPath[Boolean](basePath / FunctionSubElements.PVElement)
    val DelayPath = TypedPath[Float](basePath / SensorElements.DelayElement)
    /**
     * InternalLevelSensorElements is not imported, so it comes from this package.
     */
    val ThreshPath = TypedPath[Float](basePath / InternalLevelSensorElements.ThreshElement)
    val HystPath = TypedPath[Float](basePath / InternalLevelSensorElements.HystElement)
  }

}
