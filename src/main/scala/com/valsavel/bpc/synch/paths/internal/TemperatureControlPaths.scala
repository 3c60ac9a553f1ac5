/*
 * Builds typed addresses into an information model for the temperature control of each position,
 * with ready-made instances for Left and Right. Each instance derives one base path from its
 * position, and the control's own values (command, state, constellation, controller output and
 * parameters, setpoint, process value) hang directly under it. The actuator groups are built from
 * the base path minus its last element, so they sit beside the control element, not inside it.
 * Each TypedPath pairs a path with the value type read or written there.
 */
package com.valsavel.bpc.synch.paths.internal

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants.BaseElements.numberedElement
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.Cmd.{ValueType => CmdSymbolValue}
import com.renvaro.controller.common.informationmodel.symbollists.State.{ValueType => StateSymbolValue}
import com.renvaro.controller.common.informationmodel.symbollists.{Availability => AvailabilitySymbol}
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.valsavel.bpc.hal.api.elements.TCElements._
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.symbollists.ActuatorType.{ValueType => ActuatorTypeVal}
import com.valsavel.bpc.symbollists.Constellation.{ValueType => ConstellationSymbol}
import com.valsavel.bpc.symbollists.CtrlState.{ValueType => CtrlStateSymbolValue}
import com.valsavel.bpc.symbollists.{ActuatorTempFlag => ActuatorTempFlagVal}

import InternalTCElements._
object TemperatureControlPaths {
  /**
   * Passed to numberedElement for every instance's base path, so changing it moves every path of
   * both positions at once.
   */
  val temperatureControlIndex = 2

  object Actuators {

    /**
     * Shares Available, ActuatorType, State and Out with CoolingPaths; its other four float paths
     * differ from the cooling set.
     */
    case class HeaterPaths(basePath: Path) {
      val Available   = TypedPath(basePath / AvailableElement)(AvailabilitySymbol.ValueType)
      val ActuatorType= TypedPath(basePath / ActuatorTypeElement)(ActuatorTypeVal)
      val State       = TypedPath(basePath / StateElement)(StateSymbolValue)
      val Out         = TypedPath(basePath / OutElement)(FloatValueType)
      val IPV         = TypedPath(basePath / IPVElement)(FloatValueType)
      val PPV         = TypedPath(basePath / PPVElement)(FloatValueType)
      val PMax        = TypedPath(basePath / PMaxElement)(FloatValueType)
      val TMax        = TypedPath(basePath / TMaxElement)(FloatValueType)
    }

    /**
     * Same first four paths as HeaterPaths, then four cooling-specific float paths instead of the
     * heater ones.
     */
    case class CoolingPaths(basePath: Path) {
      val Available   = TypedPath(basePath / AvailableElement)(AvailabilitySymbol.ValueType)
      val ActuatorType= TypedPath(basePath / ActuatorTypeElement)(ActuatorTypeVal)
      val State       = TypedPath(basePath / StateElement)(StateSymbolValue)
      val Out         = TypedPath(basePath / OutElement)(FloatValueType)
      val ScaleOut    = TypedPath(basePath / ScaleOutElement)(FloatValueType)
      val TPVFeed     = TypedPath(basePath / TPVFeedElement)(FloatValueType)
      val TPVReturn   = TypedPath(basePath / TPVReturnElement)(FloatValueType)
      val TMin        = TypedPath(basePath / TMinElement)(FloatValueType)
    }

    /**
     * Only a command and a state path, with no availability or type entry, unlike heater and
     * cooling.
     */
    case class CondenserPaths(basePath: Path) {
      val Cmd         = TypedPath(basePath / CmdElement)(CmdSymbolValue)
      val State       = TypedPath(basePath / StateElement)(StateSymbolValue)
    }

    /**
     * Groups the over-temperature shutdown paths: a reset command, a boolean that is true while
     * shutdown is active, and a flag typed by the ActuatorTempFlag symbol list.
     */
    case class ActuatorControlPaths(basePath: Path){
      val OverTempShutdownResetCmdPath = TypedPath(basePath / CmdOverTempShutDownResetElement)(CmdSymbolValue)
      val IsOverTempShutdownActivePath = TypedPath(basePath / OverTempShutDownActiveElement)(BooleanValueType)
      val OverTempFlagPath             = TypedPath(basePath / OverTempFlagElement)(ActuatorTempFlagVal.ValueType)
    }
  }

  /**
   * Built once when the object is first used, from the matching Position.
   */
  val Left: TemperatureControlPaths  = TemperatureControlPaths(Position.Left)
  val Right: TemperatureControlPaths = TemperatureControlPaths(Position.Right)
}

/**
 * Every path is computed at construction from position alone, so two instances with the same
 * position hold equal paths.
 */
case class TemperatureControlPaths private (position: Position){
  /**
   * For a position this is tscPath / numberedElement(2) / TemperatureControlElement.
   */
  val basePath: Path = position.tscPath / numberedElement(TemperatureControlPaths.temperatureControlIndex) / TemperatureControlElement

  // actuator paths are siblings of the temperature control element
  val actuatorControl  = new TemperatureControlPaths.Actuators.ActuatorControlPaths(basePath.init / ActuatorControlElement)
  /**
   * basePath.init drops TemperatureControlElement, so the heater lands at tscPath /
   * numberedElement(2) / HeaterElement.
   */
  val heater           = new TemperatureControlPaths.Actuators.HeaterPaths(         basePath.init / HeaterElement)
  val cooling          = new TemperatureControlPaths.Actuators.CoolingPaths(        basePath.init / CoolingElement)
  val condenser        = new TemperatureControlPaths.Actuators.CondenserPaths(      basePath.init / ChilledLiquidCondenserElement)

  /**
   * These paths sit under basePath itself, one level below the actuator groups.
   */
  val Cmd              = TypedPath(basePath / CmdElement)(CmdSymbolValue)
  val State            = TypedPath(basePath / StateElement)(StateSymbolValue)
  val Constellation    = TypedPath(basePath / ConstellationElement)(ConstellationSymbol)
  val CtrlOut          = TypedPath(basePath / CtrlOutElement)(FloatValueType)
  val CtrlP            = TypedPath(basePath / CtrlParamPElement)(FloatValueType)
  val CtrlI            = TypedPath(basePath / CtrlParamIElement)(FloatValueType)
  val CtrlD            = TypedPath(basePath / CtrlParamDElement)(FloatValueType)
  val CtrlIntegral     = TypedPath(basePath / CtrlIntegralValueElement)(FloatValueType)
  /**
   * Unlike the float controller values above, the output state uses the CtrlState symbol list.
   */
  val CtrlOutState     = TypedPath(basePath / CtrlOutStateElement)(CtrlStateSymbolValue)
  /**
   * Setpoint and process value are plain floats.
   */
  val SP               = TypedPath(basePath / SPElement)(FloatValueType)
  val PV               = TypedPath(basePath / PVElement)(FloatValueType)
}
