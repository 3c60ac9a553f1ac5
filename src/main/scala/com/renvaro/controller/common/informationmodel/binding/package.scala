/*
 * Adds Path syntax: typed[A] builds a TypedPath, and to[A](setter) builds an InBinding, each
 * resolving ValueType[A] from the context bound.
 */
package com.renvaro.controller.common.informationmodel

import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}

package object binding {

  implicit class PathWithTyped(val path: Path) {
    def typed[A : ValueType] : TypedPath[A] = TypedPath[A](path)
  }

  implicit class PathWithInBinding(val path: Path) {
    def to[A : ValueType](setter : (VariableValue[A]) ⇒ Unit) : InBinding =
      InBinding[A](path, setter = setter, valueType = implicitly[ValueType[A]])
  }
}
