/*
 * Lets a typed path match Changed messages as an extractor, giving the optional previous value and
 * the new value for that path's value type. The implicit conversion in Implicits adds a changed
 * method to TypedPath, which wraps the path in the value class whose unapply does the match.
 */
package com.renvaro.controller.common.informationmodel.utils.typed

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.messages.Changed
import com.renvaro.controller.common.informationmodel.variables.{TypedExtractor, VariableValue}
import com.renvaro.controller.utils.performance.Maybe
import language.implicitConversions

/**
 * Utility to Changed typed path
 */
final class TypedPathChanged[T](private val typedPath: TypedPath[T]) extends AnyVal {
  def unapply(changed: Changed[_]): Maybe[(Maybe[VariableValue[T]], VariableValue[T])] = {
    val VariableValueT = TypedExtractor[T, VariableValue](typedPath.valueType)
    changed match {
      // The dotted path compares by equality, so other paths fall through; an old value of the
      // wrong type also reaches the last case.
      case Changed(typedPath.path, None, VariableValueT(vv)) => Maybe(Maybe.Nothing -> vv)
      case Changed(typedPath.path, Some(VariableValueT(ov)), VariableValueT(vv)) =>
        Maybe(Maybe(ov.cast(typedPath.valueType)) -> vv.cast(typedPath.valueType))
      case _ => Maybe.Nothing
    }
  }
}

/**
 * Implicits to be able to use the [[com.renvaro.controller.common.informationmodel.binding.TypedPath]]
 * utilities.
 */
object TypedPathChanged {

  final class TypedPathChangedOps[T](private val typedPath: TypedPath[T]) extends AnyVal {
    def changed = new TypedPathChanged(typedPath)
  }

  trait Implicits {
    implicit def toTypedPathChangedOps[T](typedPath: TypedPath[T]): TypedPathChangedOps[T] = new TypedPathChangedOps(typedPath)
  }

  object Implicits extends Implicits

}
