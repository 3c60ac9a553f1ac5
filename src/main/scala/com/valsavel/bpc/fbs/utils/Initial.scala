/*
 * Type class that supplies a starting value, with a VariableValue instance built from the value
 * type's default and Good quality.
 */
package com.valsavel.bpc.fbs.utils

import com.renvaro.controller.common.informationmodel.auth.SystemSubjectId.defaultImplicit
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}

trait Initial[A] {

  def initial: A
}

object Initial {

  implicit def initialVariableValue[A: ValueType]: Initial[VariableValue[A]] = new Initial[VariableValue[A]] {
    // Declared as a val, so each instance returns the same object on every call; the subject comes
    // from the imported default implicit.
    override val initial: VariableValue[A] = VariableValue(ValueType[A].default, quality = Quality.Good)
  }
}
