/*
 * Lets a typed path match ReadResponse messages as an extractor, yielding the read value cast to
 * the path's value type. Mixing in or importing Implicits gives TypedPath a readResponse method
 * that wraps it in this value class.
 */
package com.renvaro.controller.common.informationmodel.utils.typed

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.messages.ReadResponse
import com.renvaro.controller.common.informationmodel.variables.{TypedExtractor, VariableValue}
import com.renvaro.controller.utils.performance.Maybe
import language.implicitConversions

/**
 * Utility to get the ReadResponse of a typed path
 */
final class TypedPathReadResponse[T](private val typedPath: TypedPath[T]) extends AnyVal {
  def unapply(readResponse: ReadResponse[_]): Maybe[VariableValue[T]] = {
    val VariableValueT = TypedExtractor[T, VariableValue](typedPath.valueType)
    readResponse match {
      // Matches only when the response's path equals this path and the value passes the type
      // extractor; a response for another path or of another type yields Maybe.Nothing.
      case ReadResponse(typedPath.path, VariableValueT(vv)) => Maybe(vv.cast(typedPath.valueType))
      case _ => Maybe.Nothing
    }
  }
}

/**
 * Implicits to be able to use the [[com.renvaro.controller.common.informationmodel.binding.TypedPath]]
 * utilities.
 */
object TypedPathReadResponse {

  final class TypedPathReadResponseOps[T](private val typedPath: TypedPath[T]) extends AnyVal {
    def readResponse = new TypedPathReadResponse(typedPath)
  }

  trait Implicits {
    implicit def toTypedPathReadResponseOps[T](typedPath: TypedPath[T]): TypedPathReadResponseOps[T] = new TypedPathReadResponseOps(typedPath)
  }

  object Implicits extends Implicits

}
