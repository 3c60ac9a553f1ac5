/*
 * Extractor splitting an OptionalBoundVariable into path, current value option and value type;
 * always matches, with None before any update.
 */
package com.renvaro.controller.common.informationmodel.binding

import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.variables.ValueType

object OptionalBoundValue{
  @inline final def unapply[A]( variable : OptionalBoundVariable[A]) : Option[(CanonicalPath, Option[A], ValueType[A])] = Some( (variable.path, variable.valueOption, variable.valueType))
}
