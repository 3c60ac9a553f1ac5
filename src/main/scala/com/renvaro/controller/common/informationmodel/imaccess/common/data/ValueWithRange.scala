package com.renvaro.controller.common.informationmodel.imaccess.common.data
/** container that can be used to describe a value within a range of values.
  *
  * @param value actual value.
  * @param min lower end of the range.
  * @param max upper end of the range.
  * @tparam V type of the value.
  */
case class ValueWithRange[V: Ordering](value: V, min: V, max: V)
