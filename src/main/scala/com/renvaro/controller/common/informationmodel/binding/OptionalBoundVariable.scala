/*
 * Works like BoundVariable but without a default: the variable starts empty, is marked optional in
 * its binding, and holds the latest value once the setter has run.
 */
package com.renvaro.controller.common.informationmodel.binding

import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}

object OptionalBoundVariable {
  @inline final def apply[A]( typedPath: TypedPath[A]) : OptionalBoundVariable[A] = apply( typedPath.path)( typedPath.valueType)
  @inline final def apply[A : ValueType]( path : Path) : OptionalBoundVariable[A] = new OptionalBoundVariable( path.canonicalized)
  @inline final def apply[A : ValueType]( canonicalPath: CanonicalPath) = new OptionalBoundVariable( canonicalPath)
}
final class OptionalBoundVariable[A : ValueType]( override val path : CanonicalPath)  extends VariableWithBinding[A] {
  /**
   * None until the first value is set; after that each new value replaces it, and nothing shown
   * clears it again.
   */
  private var underlying : Option[VariableValue[A]] = None
  def binding = InBinding[A]( path, isOptional = true, setter = value ⇒ underlying = Some( value), valueType = valueType)
  def option : Option[VariableValue[A]] = underlying
  def valueOption : Option[A] = underlying map (_.value)
  override def toString : String = s"${super.toString} = $underlying"
}
