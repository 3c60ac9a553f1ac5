/*
 * Common base for bound variables: a canonical path, the implicit value type and a binding;
 * toString shows path and type.
 */
package com.renvaro.controller.common.informationmodel.binding

import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.variables.ValueType

abstract class VariableWithBinding[A]( implicit val valueType : ValueType[A]) {
  def path : CanonicalPath
  def binding : InBinding
  override def toString : String = s"$path: $valueType"
}
