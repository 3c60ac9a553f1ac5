/*
 * Holds the latest value of one typed variable, updated through the InBinding it hands out; until
 * an update arrives it carries a default VariableValue for the default subject id.
 */
package com.renvaro.controller.common.informationmodel.binding

import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}

object BoundVariable{
  @inline final def unapply( variable : BoundVariable[_]) : Option[Path] = Some( variable.path)
  @inline final def apply[A]( typedPath: TypedPath[A]) : BoundVariable[A] = apply( typedPath.path)( typedPath.valueType)
  /**
   * A plain Path is canonicalized here, so every instance stores a CanonicalPath.
   */
  @inline final def apply[A : ValueType]( path : Path) : BoundVariable[A] = new BoundVariable( path.canonicalized)
  @inline final def apply[A : ValueType]( canonicalPath: CanonicalPath) = new BoundVariable( canonicalPath)
}

final class BoundVariable[A : ValueType]( override val path : CanonicalPath)   extends VariableWithBinding[A] {
  private var underlying : VariableValue[A] = VariableValue( implicitly[ValueType[A]], VariableValue.defaultSubjectId)
  /**
   * Each call builds a fresh InBinding whose setter replaces underlying wholesale with the
   * incoming value.
   */
  def binding = InBinding[A]( path, setter = underlying = _, valueType = valueType)
  def get : VariableValue[A] = underlying
  def value : A = underlying.value
  override def toString : String = s"${super.toString} = $underlying"
}
