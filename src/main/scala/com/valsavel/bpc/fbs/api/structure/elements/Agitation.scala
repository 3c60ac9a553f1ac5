/*
 * Defines two child references, named Agitation and SelectedMotorType.
 */
package com.valsavel.bpc.fbs.api.structure.elements

import com.renvaro.controller.common.informationmodel.structure._

object Agitation {

  val Agitation = ChildReference("Agitation")
  val SelectedMotorType = ChildReference("SelectedMotorType")

}
