package com.renvaro.controller.common.informationmodel.variables

/**
 * Value class, so the extractor wraps the value type without a separate object where possible;
 * matches only ValueTyped candidates (of the type constructor VTT) with an equal value type.
 */
final class TypedExtractor[A, VTT[_]](val valueType: ValueType[A]) extends AnyVal {
  def unapply(candidate: Any): Option[VTT[A]] = candidate match {
    case typed: ValueTyped[_] if typed.valueType == valueType => Some(typed.asInstanceOf[VTT[A]])
    case _ => None
  }
}

object TypedExtractor {
  def apply[A, VTT[_]](valueType: ValueType[A]): TypedExtractor[A, VTT] = new TypedExtractor[A, VTT](valueType)
}
