/*
 * Converts a ValueWithRange of plain values into one whose value, min and max are each wrapped as
 * a VariableValue, keeping the same bounds.
 */
package com.valsavel.bpc.fbs.utils

import com.renvaro.controller.common.informationmodel.imaccess.common.data.ValueWithRange
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.valsavel.bpc.informationmodel.VariableValueOrdering

object VariableValueWithRange {

  def fromValueWithRange[V](underlying: ValueWithRange[V])(implicit ordering: Ordering[V], valueType: ValueType[V]): ValueWithRange[VariableValue[V]] = {
    // This ordering over wrapped values is put in implicit scope for the ValueWithRange built
    // below.
    implicit val vvOrdering: Ordering[VariableValue[V]] = VariableValueOrdering[V]
    ValueWithRange(
      VariableValue(underlying.value),
      VariableValue(underlying.min),
      VariableValue(underlying.max)
    )
  }
}
