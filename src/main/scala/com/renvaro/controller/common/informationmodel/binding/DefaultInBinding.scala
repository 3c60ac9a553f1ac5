/*
 * Stores incoming values by passing them to the setter function given at construction, keeping
 * path, optionality and value type for matching.
 */
package com.renvaro.controller.common.informationmodel.binding

import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}

class DefaultInBinding[A](
                           val path : Path,
                           val isOptional : Boolean,
                           implicit val valueType : ValueType[A],
                           setter : VariableValue[A] ⇒ Unit) extends InBinding{
  /**
   * The cast is erased at runtime, so the value is handed to the setter without any type check
   * here.
   */
  override def apply(value: VariableValue[_]): Unit = setter( value.asInstanceOf[VariableValue[A]])

  /**
   * To facilitate the self-typing directly in the constructor
   */
  override type self = DefaultInBinding[A]
  /**
   * Returns this instance, typed as the narrowed self.
   */
  override protected def selfTyped: self = this
}
