/*
 * Builds the table of path mappings that links one pH sensor's internal signal paths to its
 * component-facing paths, each entry naming a source path, a value conversion and a target path.
 * The object is itself a three-argument function, so it can be passed wherever a `(Position, Int,
 * SensorTechnology.Symbol) => PathMappings` factory is expected. The entries are rebuilt on every
 * call from the paths that `apply` constructs.
 */
package com.valsavel.bpc.synch.mappings

import com.renvaro.controller.common.informationmodel.messages.QualityFilter
import com.renvaro.controller.common.informationmodel.variables.ValueType.FloatValueType
import com.valsavel.bpc.informationmodel.mappings.Conversions._
import com.valsavel.bpc.sensor.api.paths.{PHPaths => ComponentPaths}
import com.valsavel.bpc.symbollists.SensorTechnology
import com.valsavel.bpc.synch.PathMappings
import com.valsavel.bpc.synch.paths.internal.SensorPaths.{PHPaths => InnerPaths}
import com.valsavel.bpc.informationmodel.mappings.Implicits._
import com.valsavel.bpc.realm.Position

/**
 * Extending `Function3` lets callers use the object directly as a mapping factory without wrapping
 * it in a lambda.
 */
object PHSensorMappings extends ((Position, Int, SensorTechnology.Symbol) => PathMappings) {

  override def apply (position: Position, universalSensorIndex: Int, sensorTechnology: SensorTechnology.Symbol): PathMappings =
    // Both path sets share the same position and sensor index so that each entry pairs paths of
    // one sensor; only the internal paths receive the sensor technology.
    mappings(new InnerPaths(position, universalSensorIndex, sensorTechnology), new ComponentPaths(position, universalSensorIndex))

  private[this] def mappings (internalPaths: InnerPaths, componentPaths: ComponentPaths): PathMappings = {

    // `Available` and `TCompPV` each feed two targets. The `Tf` entry uses the right-associative
    // `<--:`, so its chain is built starting from `LowPassFilterDuration`. The three reference
    // points pass through a float quality filter before conversion.
    Seq(
      internalPaths.Available :--> AvailabilityToOperationalReadiness :--> componentPaths.OperationalReadiness,
      internalPaths.Available :--> identity :--> componentPaths.Available,

      internalPaths.PVRaw :--> FloatToDouble :--> componentPaths.PVRaw,
      internalPaths.PV :--> FloatToDouble :--> componentPaths.PV,
      internalPaths.Tf <--: DurationToFloatAsSeconds <--: componentPaths.LowPassFilterDuration,

      internalPaths.TCompPV :--> FloatToDouble :--> componentPaths.TemperaturePV,
      internalPaths.TCompPV :--> FloatToDouble :--> componentPaths.TemperatureCompensationPV,

      internalPaths.CommunicationInterfaceTP :--> identity :--> componentPaths.CommunicationInterface,
      internalPaths.CommunicationProtocolTP :--> identity :--> componentPaths.CommunicationProtocol,
      internalPaths.DigitalManufacturer :--> identity :--> componentPaths.DigitalManufacturer,
      internalPaths.CalSubState :--> identity :--> componentPaths.CalSubState,
      internalPaths.CalErrorReason :--> identity :--> componentPaths.CalErrorReason,
      internalPaths.Cal0 :--> FloatToDouble :--> componentPaths.Offset,
      internalPaths.Cal1 :--> FloatToDouble :--> componentPaths.Slope,
      internalPaths.SensorTechnologyChannel1 :--> identity :--> componentPaths.SensorTechnology,
      internalPaths.CalTPV0 :--> FloatToDouble :--> componentPaths.CalTPV0,
      internalPaths.CalTPV1 :--> FloatToDouble :--> componentPaths.CalTPV1,
      internalPaths.CalTPV2 :--> FloatToDouble :--> componentPaths.CalTPV2,

      internalPaths.CalRef0 :?(QualityFilter()(FloatValueType)) :--> FloatToDouble :--> componentPaths.FirstReferencePoint,
      internalPaths.CalRef1 :?(QualityFilter()(FloatValueType)) :--> FloatToDouble :--> componentPaths.SecondReferencePoint,
      internalPaths.CalRef3 :?(QualityFilter()(FloatValueType)) :--> FloatToDouble :--> componentPaths.InProcessReferenceValue

    )
  }
}
