/*
 * Names four child references as shared constants so other code can refer to these path elements
 * by value.
 */
package com.valsavel.bpc.sync

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object InternalElements {
  val SensorSystemElement = ChildReference("SensorSystem")
  val NeedsTCompPVElement = ChildReference("NeedsTCompPV")
  val TCompPVElement = ChildReference("TCompPV")
  val CultureBrothElement = ChildReference("CultureBroth")
}
