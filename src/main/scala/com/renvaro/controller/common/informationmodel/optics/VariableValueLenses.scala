/*
 * Builds a lens that shows a fixed value as a VariableValue, whatever the source S is.
 */
package com.renvaro.controller.common.informationmodel.optics

import monocle.Lens
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.{ConstantLmt, ValueType, VariableValue}

//==============================================
// Lenses for const Vars
//==============================================
object VariableValueLenses {

  def constLens[S, A: ValueType](value: A) = {
    // Built once per constLens call and returned by every get.
    val varValue = VariableValue[A](value, quality = Quality.Good, limit = ConstantLmt)
    // The setter ignores newValue and returns the source unchanged.
    Lens[S, VariableValue[A]](g => varValue)(newValue => g => g)
  }
}
