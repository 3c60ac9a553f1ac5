/*
 * Gathers fixed-name ChildReference constants. Each name string is its identifier without the
 * Element suffix, so CmdDeiceElement names CmdDeice.
 */
package com.valsavel.bpc.hal.api.elements

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object EGCElements {
  val CmdDeiceElement = ChildReference("CmdDeice")
  val SPDeiceElement = ChildReference("SPDeice")
  val DurationElement = ChildReference("Duration")
  val ConnectedElement = ChildReference("Connected")
  val EgcExtensionElement = ChildReference("EgcExtension")
  val CondenserElement = ChildReference("Condenser")

}
