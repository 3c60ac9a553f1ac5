/*
 * Value-class option over an Any: null means empty, and get casts without checking.
 */
package com.renvaro.controller.common.informationmodel.variables

import scala.language.postfixOps

final class OptionalValueType[A](val any: Any) extends AnyVal {
  def isEmpty: Boolean = any == null
  def nonEmpty: Boolean = !isEmpty
  def get: A = any.asInstanceOf[A]
}
