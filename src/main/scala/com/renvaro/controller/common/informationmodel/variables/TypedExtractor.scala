package com.renvaro.controller.common.informationmodel.variables

/**
 * Value class, so the extractor wraps the value type without a separate object where possible;
 * matches only equal value types.
 */
final class TypedExtractor[A,VTT <: ValueTyped[Any]](val valueType:ValueType[A]) extends AnyVal {
  def unapply(candidate:VTT):Option[VTT] =
    if(candidate.valueType == valueType)
      Some(candidate)
    else
      None
}

object TypedExtractor {
  def apply[A,VTT <: ValueTyped[Any]](valueType:ValueType[A]):TypedExtractor[A,VTT] = new TypedExtractor[A,VTT](valueType)
}
