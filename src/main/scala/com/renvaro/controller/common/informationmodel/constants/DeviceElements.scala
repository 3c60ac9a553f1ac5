/*
 * Holds the single ChildReference constant naming the Components child of a device.
 */
package com.renvaro.controller.common.informationmodel.constants

import com.renvaro.controller.common.informationmodel.structure.ChildReference

/**
 * Elements for device components
 */
object DeviceElements {

  val ComponentsElement = ChildReference("Components")

}
