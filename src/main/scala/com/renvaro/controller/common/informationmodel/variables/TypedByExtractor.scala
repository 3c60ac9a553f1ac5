package com.renvaro.controller.common.informationmodel.variables

/**
 * For candidates that are not ValueTyped, the caller supplies how to read the value type.
 */
class TypedByExtractor[A, VTT](getValueType:VTT=>ValueType[_], val valueType:ValueType[A]) {
  def unapply(candidate:VTT):Option[VTT] =
    if(getValueType(candidate)== valueType)
      Some(candidate)
    else
      None
}
