/*
 * Describes how one path feeds a setter, and its unapply recognises Changed messages for that path
 * and value type, wrapping them in a BoundChange.
 */
package com.renvaro.controller.common.informationmodel.binding

import com.renvaro.controller.common.informationmodel.messages.Changed
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.performance.Maybe

object InBinding {

  /**
   * Named parameters are passed on in DefaultInBinding's constructor order; isOptional defaults to
   * false.
   */
  def apply[A](path : Path, isOptional : Boolean = false, setter : VariableValue[A] ⇒ Unit, valueType : ValueType[A]) : InBinding =
      new DefaultInBinding[A](path, isOptional, valueType,  setter)
}

trait InBinding {
  def valueType : ValueType[_]
  def path : Path
  def isOptional : Boolean
  type self <: InBinding
  protected def selfTyped : self
  def apply( value : VariableValue[_])

  trait BoundChange {
    /**
     * Evaluated when the BoundChange is created, so binding is this InBinding typed as self.
     */
    val binding = selfTyped
    val changed : Changed[VariableValue[Any]]
  }

  def unapply( any : Any) : Maybe[BoundChange] = {
    val TypeChange = Changed.VariableChangedWithValueType[Any](valueType.asInstanceOf[ValueType[Any]])
    any match {
      // Matches only if the value type fits and the changed path equals this binding's path;
      // anything else yields Maybe.Nothing.
      case TypeChange( c @ Changed(changedPath, _, _)) if changedPath == path ⇒ Maybe( new BoundChange { val changed = c } );
      case _ ⇒ Maybe.Nothing
    }
  }
}
