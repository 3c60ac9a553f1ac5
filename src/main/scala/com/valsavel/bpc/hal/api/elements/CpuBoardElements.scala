/*
 * Defines two ChildReference constants, InstrumentControllerSom and UiControllerSom, each naming a
 * child by its fixed string.
 */
package com.valsavel.bpc.hal.api.elements

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object CpuBoardElements {
  val InstrumentControllerSomElement = ChildReference("InstrumentControllerSom")
  val UiControllerSomElement = ChildReference("UiControllerSom")
}
