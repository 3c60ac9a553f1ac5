/*
 * Defines shared ChildReference constants for the temperature-control part of an information
 * model, each wrapping the child node name as a string. Keeping the names in one object gives
 * every caller the same spelling for each node. The values are immutable vals grouped by
 * subsystem: condenser, cooling, heater, actuator control and over-temperature shutdown. They are
 * built once when the object is first used, and nothing here checks that a matching node exists.
 * For most constants the string is the val name minus the Element suffix.
 */
package com.valsavel.bpc.hal.api.elements

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object TCElements {
  val TemperatureControlElement = ChildReference("TemperatureControl")
  val TemperatureControlExtensionElement = ChildReference("TemperatureControlExtension")

  val CondenserElement = ChildReference("Condenser")
  val CondenserExtensionElement = ChildReference("CondenserExtension")

  /**
   * Holds the bare name Type rather than a prefixed one, so any context comes from the node it is
   * looked up under.
   */
  val ActuatorTypeElement = ChildReference("Type")

  val OutElement = ChildReference("Out")

  val CtrlOutStateElement = ChildReference("CtrlOutState")
  val CtrlOutElement = ChildReference("CtrlOut")

  /**
   * These four break the naming pattern: the strings are CtrlKp, CtrlKi, CtrlKd and CtrlInt, not
   * the val names, so search by the string when matching model nodes.
   */
  val CtrlParamPElement = ChildReference("CtrlKp")
  val CtrlParamIElement = ChildReference("CtrlKi")
  val CtrlParamDElement = ChildReference("CtrlKd")
  val CtrlIntegralValueElement = ChildReference("CtrlInt")

  val CoolingElement = ChildReference("Cooling")
  val ChilledLiquidCondenserElement = ChildReference("ChilledLiquidCondenser")
  val CoolingExtensionElement = ChildReference("CoolingExtension")
  val ConstellationElement = ChildReference("Constellation")
  val ScaleOutElement = ChildReference("ScaleOut")

  val TPVFeedElement = ChildReference("TPVFeed")
  val TPVReturnElement = ChildReference("TPVReturn")
  val TMinElement = ChildReference("TMin")

  val HeaterElement = ChildReference("Heater")
  val HeaterExtensionElement = ChildReference("HeaterExtension")

  val IPVElement = ChildReference("IPV")
  val PPVElement = ChildReference("PPV")
  val PMaxElement = ChildReference("PMax")
  val TMaxElement = ChildReference("TMax")

  val ActuatorControlElement = ChildReference("ActuatorControl")
  val ActuatorControlExtensionElement = ChildReference("ActuatorControlExtension")

  val OverTempShutdownResetCmdElement = ChildReference("OverTempShutdownResetCmd")
  val IsOverTempShutdownActiveElement = ChildReference("IsOverTempShutdownActive")

  val OverTempFlagElement = ChildReference("OverTempFlag")
  val ActuatorSensorConnectedElement = ChildReference("ActuatorSensorConnected")

  val TemperatureActuatorStateHeuristicElement = ChildReference("TemperatureActuatorStateHeuristic")
}
