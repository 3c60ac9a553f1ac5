/*
 * Holds fixed child-element names for function nodes in the information model, each wrapped once
 * as a ChildReference so code can name children such as State, PV or SP without repeating string
 * literals.
 */
package com.renvaro.controller.common.informationmodel.constants

import com.renvaro.controller.common.informationmodel.structure.ChildReference

/**
 * Each val is built once, when the object is first accessed, so every use of a given constant
 * shares the same ChildReference instance; the referenced names must match the model's element
 * names exactly, including case.
 */
object FunctionSubElements {
  val EnabledElement = ChildReference("Enabled")
  val AggregateAlarmStateElement = ChildReference("AggregateAlarmState")
  val StateElement = ChildReference("State")
  val CmdElement = ChildReference("Cmd")
  val PVElement = ChildReference("PV")
  val PVRawElement = ChildReference("PVRaw")
  val SPElement = ChildReference("SP")
  val RecentlyUsedSPElement = ChildReference("RecentlyUsedSP")
  val DisplayModeElement = ChildReference("DisplayMode")
  val AlarmsElement = ChildReference("Alarms")
  val ExtensionsElement = ChildReference("Extensions")
  val TimerFunctionElement = ChildReference("TimerFunction")
  val InwardElement = ChildReference("Inward")
  val AvailableElement = ChildReference("Available")
  val SubStateElement = ChildReference("SubState")
  val ModeElement = ChildReference("Mode")
  val ModeLabelElement = ChildReference("ModeLabel")
  val ActuatorElement = ChildReference("Actuator")
  val TriggerElement = ChildReference("Trigger")
  val FlowElement = ChildReference("Flow")
  val VolumeElement = ChildReference("Volume")
  val VisibilityElement = ChildReference("Visibility")
  val ModesElement = ChildReference("Modes")
}
