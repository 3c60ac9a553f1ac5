/*
 * Builds the mappings that link a dissolved-oxygen sensor's internal paths to its component
 * DOPaths for one position and universal sensor index. apply yields the technology-independent
 * set. sensorTechnologyBasedMappings yields the calibration and raw-value set for optical or
 * amperometric sensors. apply does not include the second set, so the two lists are separate
 * results.
 */
package com.valsavel.bpc.synch.mappings

import com.renvaro.controller.common.informationmodel.messages.QualityFilter
import com.valsavel.bpc.symbollists.SensorTechnology.Symbol
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.renvaro.controller.utils.logging.Logger
import com.valsavel.bpc.informationmodel.api.mappings.PathMapping
import com.valsavel.bpc.informationmodel.mappings.Conversions._
import com.valsavel.bpc.informationmodel.mappings.Implicits._
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.sensor.api.paths.DOPaths
import com.valsavel.bpc.symbollists.SensorTechnology
import com.valsavel.bpc.synch.paths.internal.{MFCPaths, SCPaths, SensorPaths}
/*
 * Mapping for a Dissolved Oxygen Sensor
 */
object DOSensorMappings extends ((Position, Int, Symbol) =>  Seq[PathMapping[_, _]]) {

  /**
   * Returns thirteen mappings. The agitation, XO2 and mixer flow entries come from SCPaths and the
   * submerse mixer of MFCPaths for the same position, not from the sensor paths.
   */
  def apply(position: Position, universalSensorIndex: Int, sensorTechnology: Symbol): Seq[PathMapping[_, _]] = {
    val internalPaths = new SensorPaths.DOPaths(position, universalSensorIndex, sensorTechnology)
    val componentPaths = new DOPaths(position, universalSensorIndex)
    val internalAgitationPath = new SCPaths(position)
    val internalMixer = MFCPaths(position).submerse.mixer

    // Each entry chains internal path, converter and component path with :-->. FloatToDouble
    // widens Float values and identity passes them unchanged. Available feeds both the raw flag
    // and a value derived by AvailabilityToOperationalReadiness.
    Seq(
      internalPaths.CalSubState  :-->  identity :-->     componentPaths.CalSubState,
      internalPaths.CalErrorReason  :-->  identity :-->  componentPaths.CalErrorReason,
      internalPaths.PV  :-->  FloatToDouble  :-->        componentPaths.PV,
      internalPaths.Available :-->  AvailabilityToOperationalReadiness  :-->  componentPaths.OperationalReadiness,
      internalPaths.Available :--> identity :-->         componentPaths.Available,
      internalPaths.DigitalManufacturer :--> identity :--> componentPaths.DigitalManufacturer,
      internalAgitationPath.PV  :-->  FloatToDouble  :-->     componentPaths.AgitationPV,
      internalMixer.XO2PV  :-->  FloatToDouble  :-->     componentPaths.XO2PV,
      internalMixer.FPV  :-->  FloatToDouble  :-->     componentPaths.MixerFlowRate,
      internalPaths.SensorTechnologyChannel1  :-->  identity  :-->     componentPaths.SensorTechnology,
      internalPaths.CommunicationInterfaceTP  :-->  identity  :-->     componentPaths.CommunicationInterface,
      internalPaths.CommunicationProtocolTP  :-->  identity  :-->     componentPaths.CommunicationProtocol,
      internalPaths.TCompCoeff :--> FloatToDouble :--> componentPaths.TemperatureCompensationCoefficient

    )

  }

  /**
   * Needs an implicit Logger, which is used only for the unsupported-technology case.
   */
  def sensorTechnologyBasedMappings(position: Position, universalSensorIndex: Int, sensorTechnology: Symbol)(implicit logger: Logger): Seq[PathMapping[_, _]] = {
    // Optical and amperometric sensors share one mapping set. Unknown returns an empty list
    // silently, and any other technology is logged as an error and also returns an empty list.
    sensorTechnology match {
      case SensorTechnology.DOOptical | SensorTechnology.DOAmperometric => {

        val internalPaths = new SensorPaths.DOPaths(position, universalSensorIndex, sensorTechnology)
        val componentPaths = new DOPaths(position, universalSensorIndex)


        // TCompPV feeds both the compensation and the calibration temperature paths. Tf is the
        // only entry built with <--:, taking the component's low-pass filter duration as Float
        // seconds. Both reference points pass a Float QualityFilter before conversion.
        Seq(
          internalPaths.PVRaw  :-->  FloatToDouble :-->     componentPaths.PVRaw,
          internalPaths.Cal0  :-->  FloatToDouble  :-->     componentPaths.Offset,
          internalPaths.Cal1 :-->  FloatToDouble :-->  componentPaths.Slope,
          internalPaths.TCompPV :-->  FloatToDouble :--> componentPaths.TemperatureCompensationPV,
          internalPaths.TCompPV :-->  FloatToDouble :--> componentPaths.CalibrationTemperaturePV,
          internalPaths.Tf <--: DurationToFloatAsSeconds <--: componentPaths.LowPassFilterDuration,
          internalPaths.CalTPV0 :-->  FloatToDouble :--> componentPaths.CalTPV0,
          internalPaths.CalTPV1 :-->  FloatToDouble :--> componentPaths.CalTPV1,
           internalPaths.CalRef0 :? QualityFilter()(ValueType.FloatValueType) :-->  FloatToDouble :--> componentPaths.FirstReferencePoint,
           internalPaths.CalRef1 :? QualityFilter()(ValueType.FloatValueType) :-->  FloatToDouble  :-->     componentPaths.SecondReferencePoint
        )
      }
      case SensorTechnology.Unknown => Seq.empty
      case _ => {
        logger.error(s"Sensor technology $sensorTechnology is not supported for DO Mappings. Assuming no sensor technology based mappings.")
        Seq.empty
      }
    }

  }
}
