/*
 * Child references for the elements holding the high and low halves of a unique ID.
 */
package com.valsavel.bpc.informationmodel

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object BpcInternalElements {
  val SiliconIdHighElement = ChildReference("UniqueID_High")
  val SiliconIdLowElement = ChildReference("UniqueID_Low")
}
