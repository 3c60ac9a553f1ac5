/*
 * Extractor that splits a BoundVariable into its canonical path, current value and value type; it
 * always matches.
 */
package com.renvaro.controller.common.informationmodel.binding

import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.variables.ValueType

object BoundValue{
  @inline final def unapply[A]( variable : BoundVariable[A]) : Option[(CanonicalPath, A, ValueType[A])] = Some( (variable.path, variable.value, variable.valueType) )
}
