/*
 * Wraps a string as a SubjectId; the companion exposes a "System" instance, also implicitly.
 */
package com.renvaro.controller.common.informationmodel.auth

final case class SystemSubjectId(override val string: String) extends SubjectId {

}

object SystemSubjectId {
  val default = SystemSubjectId("System")
  implicit def defaultImplicit = default

}
