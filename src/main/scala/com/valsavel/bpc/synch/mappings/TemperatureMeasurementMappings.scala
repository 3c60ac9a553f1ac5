/*
 * Builds the synchronisation tables that link internal temperature-measurement paths to their HAL
 * API counterparts for a left and a right unit. Each entry pairs two paths with a converter, and
 * the arrow shape shows which side feeds the other.
 */
package com.valsavel.bpc.synch.mappings

import com.renvaro.controller.common.informationmodel.symbollists.Availability
import com.valsavel.bpc.hal
import com.valsavel.bpc.informationmodel.mappings.Conversions._
import com.valsavel.bpc.informationmodel.mappings.Implicits._
import com.valsavel.bpc.symbollists.SensorConnection
import com.valsavel.bpc.synch.PathMappings
import com.valsavel.bpc.synch.paths.internal.TemperatureMeasurementPaths

object TemperatureMeasurementMappings {

  /**
   * Collapses the five connection states into three availability values, so OutOfRange, Unknown
   * and ShortCircuit all report Unknown, while Disconnected reports Absent.
   */
  private[this] def ConnectionToAvailability: PartialFunction[SensorConnection.Symbol, Availability.Symbol] = {
    case SensorConnection.Connected => Availability.Installed
    case SensorConnection.Disconnected => Availability.Absent
    case
      SensorConnection.OutOfRange |
      SensorConnection.Unknown |
      SensorConnection.ShortCircuit
    => Availability.Unknown
  }

  /**
   * Each connection path feeds two HAL targets: a derived availability and the raw state. CalCmd
   * is linked both ways, with CalCmdIssued on the inward leg and CalCmdAcknowledge on the outward
   * one. The calibration inputs arrive as doubles and are narrowed to floats. Actuator entries
   * have no calibration paths.
   */
  def mappings(internalPaths: TemperatureMeasurementPaths, halPaths: hal.api.paths.TemperatureMeasurementPaths): PathMappings = Seq(

    internalPaths.Culture.Connection :--> ConnectionToAvailability :--> halPaths.Culture.Available,
    internalPaths.Culture.Connection :--> identity :--> halPaths.Culture.Connection,
    internalPaths.Culture.UPV :--> FloatToDouble :--> halPaths.Culture.UPV,
    internalPaths.Culture.PVRaw :--> FloatToDouble :--> halPaths.Culture.PVRaw,
    internalPaths.Culture.PV :--> FloatToDouble :--> halPaths.Culture.PV,
    internalPaths.Culture.CalCmd <--: CalCmdIssued <--: halPaths.Culture.CalCmd,
    internalPaths.Culture.CalCmd :--> CalCmdAcknowledge :--> halPaths.Culture.CalCmd,
    internalPaths.Culture.CalState :--> identity :--> halPaths.Culture.CalState,
    internalPaths.Culture.CalPar <--: DoubleToFloat <--: halPaths.Culture.CalPar,
    internalPaths.Culture.CalRefT <--: DoubleToFloat <--: halPaths.Culture.CalRefT,
    internalPaths.Culture.CalRefR <--: DoubleToFloat <--: halPaths.Culture.CalRefR,

    internalPaths.Actuator.Connection :--> ConnectionToAvailability :--> halPaths.Actuator.Available,
    internalPaths.Actuator.Connection :--> identity :--> halPaths.Actuator.Connection,
    internalPaths.Actuator.UPV :--> FloatToDouble :--> halPaths.Actuator.UPV,
    internalPaths.Actuator.PVRaw :--> FloatToDouble :--> halPaths.Actuator.PVRaw,
    internalPaths.Actuator.PV :--> FloatToDouble :--> halPaths.Actuator.PV

  )

  /**
   * Left and Right share one mapping recipe, so any edit to it changes both sides.
   */
  val Left = mappings(TemperatureMeasurementPaths.Left, hal.api.paths.TemperatureMeasurementPaths.Left)

  val Right = mappings(TemperatureMeasurementPaths.Right, hal.api.paths.TemperatureMeasurementPaths.Right)

}
