/*
 * Simple value type that carries the Numeric instance for its values.
 */
package com.renvaro.controller.common.informationmodel.variables

import scala.math.Numeric

abstract class NumericValueType[T](implicit val numeric: Numeric[T]) extends SimpleValueType[T] {}
