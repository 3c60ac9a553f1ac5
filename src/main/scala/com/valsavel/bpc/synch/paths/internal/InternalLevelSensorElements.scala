package com.valsavel.bpc.synch.paths.internal

import com.renvaro.controller.common.informationmodel.structure.ChildReference

/**
  * Specific path elements for internally connected devices
  */
object InternalLevelSensorElements {
  /**
   * Each string becomes a path segment, so renaming it changes the addressed path.
   */
  val ThreshElement = ChildReference("Thresh")
  val HystElement  = ChildReference("Hyst")
}
