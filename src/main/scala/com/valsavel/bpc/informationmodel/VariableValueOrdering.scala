/*
 * Orders VariableValue instances by their wrapped value alone, using whatever Ordering the value
 * type has; Double gets a ready-made instance.
 */
package com.valsavel.bpc.informationmodel

import com.renvaro.controller.common.informationmodel.variables.VariableValue

object VariableValueOrdering {
  implicit def apply[V: Ordering]: Ordering[VariableValue[V]] = new Ordering[VariableValue[V]] {
    override def compare(x: VariableValue[V], y: VariableValue[V]): Int = {
      implicitly[Ordering[V]].compare(x.value, y.value)
    }
  }

  implicit val double: Ordering[VariableValue[Double]] = VariableValueOrdering[Double]
}
