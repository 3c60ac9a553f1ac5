/*
 * Holds two ChildReference constants, PVRaw and InternalModelLink, used as child keys.
 */
package com.valsavel.bpc.hal.api.elements

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object CommonElements {
  val PVRawElement = ChildReference("PVRaw")
  val InternalModelLinkElement = ChildReference("InternalModelLink")
}
