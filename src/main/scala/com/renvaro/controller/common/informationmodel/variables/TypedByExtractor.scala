/*
 * Matches a VTT value only when getValueType returns a type equal to valueType, then casts it to
 * VTT[A].
 */
package com.renvaro.controller.common.informationmodel.variables

class TypedByExtractor[A, VTT[_]](getValueType: VTT[Any] => ValueType[_], val valueType: ValueType[A]) {
  def unapply(candidate: VTT[_]): Option[VTT[A]] =
    if (getValueType(candidate.asInstanceOf[VTT[Any]]) == valueType)
      Some(candidate.asInstanceOf[VTT[A]])
    else
      None
}
