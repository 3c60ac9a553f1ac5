/*
 * Builds child references named by appending the Extension suffix to a given prefix.
 */
package com.valsavel.bpc.sensor.api.elements

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object ExtensionElements {

  val Suffix = "Extension"

  def extensionElement(prefix: String) = ChildReference(prefix + Suffix)
}
