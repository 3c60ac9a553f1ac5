/*
 * Lifts a Fractional over A into a Fractional over VariableValue[A], so values that carry quality,
 * timestamp and subject can be used in generic numeric code. The four arithmetic operations go
 * through binaryOp, which computes the value and merges the metadata of both operands. Conversions
 * and compare look only at the wrapped value. Both implicits are required at the call site; the
 * ValueType is passed on to every value built here.
 */
package com.valsavel.bpc.fbs.utils

import com.renvaro.controller.common.informationmodel.auth.{SystemSubjectId, UnknownSubjectId}
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.performance.numord.CustomBasicOps._
import com.renvaro.controller.utils.time.{DateTimeOrdering, nowUTC}

object VariableValueFractional {

  implicit def variableValueFractional[A](implicit fractional: Fractional[A], valueType: ValueType[A]): Fractional[VariableValue[A]] = {

    new Fractional[VariableValue[A]] {

      // Keeps the later timestamp and combines the qualities; differing subjects become unknown
      private def binaryOp(x: VariableValue[A], y: VariableValue[A])(f: (A, A) => A): VariableValue[A] ={
        // The later timestamp is picked with DateTimeOrdering.
        val timestamp = x.timestamp.max(y.timestamp)(DateTimeOrdering)
        val value = f(x.value, y.value)
        val quality = Quality.combine(x.quality, y.quality)
        val subjectId = if (x.subjectId==y.subjectId) x.subjectId else UnknownSubjectId
        VariableValue(value, timestamp, quality)(valueType, subjectId)
      }

      // Division by zero behaves as fractional.div does for A.
      override def div(x: VariableValue[A], y: VariableValue[A]): VariableValue[A] = binaryOp(x, y)(fractional.div)

      override def plus(x: VariableValue[A], y: VariableValue[A]): VariableValue[A] = binaryOp(x, y)(fractional.plus)

      override def minus(x: VariableValue[A], y: VariableValue[A]): VariableValue[A] = binaryOp(x, y)(fractional.minus)

      override def times(x: VariableValue[A], y: VariableValue[A]): VariableValue[A] = binaryOp(x, y)(fractional.times)

      // Works on one operand, so nothing is merged; x's own value type and subject are passed to
      // map.
      override def negate(x: VariableValue[A]): VariableValue[A] = x.map(fractional.negate)(x.valueType, x.subjectId)

      // Integer literals become values with Good quality, stamped with the current UTC time and
      // owned by the default system subject; for a Double A, fromInt(2) wraps 2.0.
      override def fromInt(x: Int): VariableValue[A] = VariableValue(fractional.fromInt(x), nowUTC, Quality.Good)(valueType, SystemSubjectId.default)

      // Conversions drop timestamp, quality and subject and delegate to the underlying Fractional.
      override def toInt(x: VariableValue[A]): Int = fractional.toInt(x.value)

      override def toLong(x: VariableValue[A]): Long = fractional.toLong(x.value)

      override def toFloat(x: VariableValue[A]): Float = fractional.toFloat(x.value)

      override def toDouble(x: VariableValue[A]): Double = fractional.toDouble(x.value)

      // Orders by value alone, so two values that differ only in quality compare as 0.
      override def compare(x: VariableValue[A], y: VariableValue[A]): Int = fractional.compare(x.value, y.value)
    }
  }
}
