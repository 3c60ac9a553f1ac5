/*
 * Wraps a unit string as a value class, with a blank default.
 */
package com.renvaro.controller.common.informationmodel

final case class EngineeringUnit(eu: String) extends AnyVal

object EngineeringUnit {

  val empty = EngineeringUnit("")

}
