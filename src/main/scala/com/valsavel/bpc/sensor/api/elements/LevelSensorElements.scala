/*
 * Holds the child references for a level sensor's threshold and hysteresis nodes.
 */
package com.valsavel.bpc.sensor.api.elements

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object LevelSensorElements {

  val ThresholdElement = ChildReference("Threshold")

  val HysteresisElement = ChildReference("Hystersis")
}
