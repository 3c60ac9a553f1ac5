/*
 * Collects ChildReference constants for sensor board children. The universal sensor names join a
 * shared prefix with an index, and the other names are fixed.
 */
package com.valsavel.bpc.hal.api.common.elements

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object SensorBoardElements {

  /**
   * Accepts any Int, so 2 gives UniversalSensor2 and 0 gives UniversalSensor0.
   */
  def universalSensorElementForIndex(index:Int): ChildReference = ChildReference(s"$UniversalSensorPrefix$index")

  val UniversalSensorPrefix = "UniversalSensor"

  /**
   * These must stay below UniversalSensorPrefix so that the prefix is initialized before they use
   * it.
   */
  val UniversalSensor1Element = universalSensorElementForIndex(1)
  val UniversalSensor2Element = universalSensorElementForIndex(2)
  val UniversalSensor3Element = universalSensorElementForIndex(3)
  val LevelSensorsElement = ChildReference("LevelSensors")
  val ExhaustGasCondenserElement = ChildReference("ExhaustGasCondenser")
  val ExternalInterfaceElement = ChildReference("ExternalInterface")
  val OpticalDensityElement = ChildReference("OpticalDensity")
}
