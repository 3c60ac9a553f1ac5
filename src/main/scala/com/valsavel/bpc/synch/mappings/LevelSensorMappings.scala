/*
 * Builds the path mappings for one indexed level sensor at a position, pairing each internal
 * sensor path with its HAL counterpart and a conversion.
 */
package com.valsavel.bpc.synch.mappings

import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.sensor.api.paths.{LevelSensorPaths => LevelSensorHALPaths}
import com.valsavel.bpc.synch.paths.internal.{SensorPaths => InternalSensorPaths}
import com.valsavel.bpc.synch.PathMappings
import com.valsavel.bpc.informationmodel.mappings.Conversions._
import com.valsavel.bpc.informationmodel.mappings.Implicits._

object LevelSensorMappings {

   def apply(position: Position, index: Int) : PathMappings = {
      val internalPaths = new InternalSensorPaths.LevelSensorPaths(position, index)
      val halPaths = new LevelSensorHALPaths(position, index)
      // Each path has a single entry. PVPath passes through identity unchanged, and the delay is
      // carried as a Duration on the HAL side and as float seconds internally.
      Seq (
         internalPaths.PVRawPath :--> FloatToDouble :--> halPaths.PVRawPath,
         internalPaths.PVPath :--> identity :--> halPaths.PVPath,
         internalPaths.DelayPath <--: DurationToFloatAsSeconds <--: halPaths.DelayPath,
         internalPaths.ThreshPath <--: DoubleToFloat <--: halPaths.ThresholdPath,
         internalPaths.HystPath :--> FloatToDouble :--> halPaths.HysteresisPath
      )
   }
}
