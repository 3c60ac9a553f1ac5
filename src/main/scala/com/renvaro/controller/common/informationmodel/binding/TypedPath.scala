/*
 * Pairs a path with the ValueType of its values. The companion takes that type from implicit
 * scope.
 */
package com.renvaro.controller.common.informationmodel.binding

import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{ValueTyped, ValueType}

case class TypedPath[VType](valueType: ValueType[VType], path : Path) extends ValueTyped[VType] {

  /**
   * Importing a TypedPath's members brings its ValueType into implicit scope.
   */
  implicit def valueTypeInstance = valueType

}

object TypedPath {
  def apply[A](path: Path)(implicit valueType: ValueType[A]): TypedPath[A] = new TypedPath[A](valueType, path)
}
