/*
 * Builds the complete list of synch path mappings by concatenating per-component groups from the
 * mappings package. The object is a no-argument function, and each group is a def, so every call
 * to apply rebuilds the whole list. Sensor-board groups cover every entry in Position.all, while
 * the other groups name Left and Right explicitly.
 */
package com.valsavel.bpc.synch

import com.valsavel.bpc.hal.api.paths.{TemperatureControlPaths, TemperatureMeasurementPaths}
import com.valsavel.bpc.informationmodel.api.mappings.PathMapping
import com.valsavel.bpc.informationmodel.mappings.Implicits._
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.sensor.api.paths.DOPaths
import com.valsavel.bpc.symbollists.SensorTechnology
import com.valsavel.bpc.synch.mappings._

import com.valsavel.bpc.symbollists.SensorConnection.Symbol
object BpcMappings extends (() => Seq[PathMapping[_, _]]) {

  /**
   * The groups are concatenated in a fixed order: sensor board, MFCs, temperature, SC, then bay
   * pumps.
   */
  def apply(): Seq[PathMapping[_, _]] = sensorBoard ++ tMFCs ++ tctm ++ sc ++ bay

  /*
   * The sensor board mappings are created for every position.
   */
  def sensorBoard = {
    Position.all.flatMap(position => {
        PHSensorMappings(position, 1, SensorTechnology.PHPotentiometric) ++
          DOSensorMappings(position, DOPaths.universalSensorIndex, SensorTechnology.DOAmperometric) ++
          LevelSensorMappings(position, 1) ++
          LevelSensorMappings(position, 2) ++
          EgcMappings(position)
      }
    )
  }

  def tMFCs = MfcMappings.Left ++ MfcMappings.Right

  def tctm = TemperatureMeasurementMappings.Left ++ TemperatureMeasurementMappings.Right ++
    TemperatureControlMappings.Left ++ TemperatureControlMappings.Right ++
    Seq(
      actuatorSensor(TemperatureMeasurementPaths.Left, TemperatureControlPaths.Left),
      actuatorSensor(TemperatureMeasurementPaths.Right, TemperatureControlPaths.Right)
    )

  /**
   * Pairs a side's measurement actuator connection with the matching control's
   * ActuatorSensorConnectedPath through the imported :==> operator.
   */
  def actuatorSensor(measurement: TemperatureMeasurementPaths, tc: TemperatureControlPaths): PathMapping[Symbol, Symbol] = {
    measurement.Actuator.Connection :==> tc.actuatorControl.ActuatorSensorConnectedPath
  }

  def sc = SCMappings.Left ++ SCMappings.Right

  def bay = pumps(Position.Left) ++ pumps(Position.Right)

  /**
   * For each side, this takes the large-pump mappings at index 1 and the two-small-pump mappings
   * at indices 2 and 3.
   */
  def pumps(position: Position) = {
    PumpMappings.forOneLargePump(position, 1) ++ PumpMappings.forTwoSmallPumps(position, 2) ++ PumpMappings.forTwoSmallPumps(position, 3)
  }
}
