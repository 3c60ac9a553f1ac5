/*
 * Names sensor nodes as child references: fixed children such as quality and temperature
 * compensation, numbered sensors, and a node chosen by sensor technology through
 * nodeNameByTechnology.
 */
package com.valsavel.bpc.sensor.api.elements

import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.valsavel.bpc.symbollists.SensorTechnology

object SensorElements {

  val Prefix = "Sensor"

  val SensorElement = ChildReference(Prefix)

  val QualityElement = ChildReference("Quality")

  val TCompPVElement = ChildReference("TCompPV")

  val TCompCoeffElement = ChildReference("TCompCoeff")

  val AnalogManufacturer = ChildReference("AnalogSensorManufacturer")

  val TfElement = ChildReference("Tf")

  val DelayElement = ChildReference("Delay")

  val SensorSystem = ChildReference("SensorSystem")

  val Channel1Element = ChildReference("Channel1")

  val SensorTechnologyElement = ChildReference("SensorTechnology")

  val PVRawEUElement = ChildReference("PVRawEU")

  /**
   * The index is appended directly to the prefix, so index 2 gives Sensor2.
   */
  def numberedSensor(index: Int) = ChildReference(Prefix + index)

  def sensorElementByTechnology(sensorTechnology: SensorTechnology.Symbol) = ChildReference(nodeNameByTechnology(sensorTechnology))

  /**
   * Several technologies share one node name. Both DO variants map to DOSensor, both PH variants
   * to PHSensor, and all three PCO2 variants to PCO2Sensor.
   */
  def nodeNameByTechnology(sensorTechnology: SensorTechnology.Symbol) = sensorTechnology match {
    case SensorTechnology.Unknown => "UnknownSensor"
    case SensorTechnology.TemperatureNTC => "TemperatureSensor"
    case SensorTechnology.DOAmperometric | SensorTechnology.DOOptical => "DOSensor"
    case SensorTechnology.PHPotentiometric | SensorTechnology.PHOptical => "PHSensor"
    case SensorTechnology.PCO2IR | SensorTechnology.PCO2Optical | SensorTechnology.PCO2Potentiometric => "PCO2Sensor"
  }

}
