/*
 * Equality type class with a Double instance, an instance for VariableValue derived from its value
 * type's Eq, and a === syntax that looks up the instance at the call site.
 */
package com.valsavel.bpc.fbs.utils

import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.types.ImplicitResolving

trait Eq[A] {
  
  def isEqual(a1:A,a2:A): scala.Boolean
}

object Eq extends ImplicitResolving[Eq] {

  /**
   * These instances sit in a nested object, so callers must import them, while DoubleEq is found
   * through the companion without an import.
   */
  object Implicits {

    object VariableValue {

      // Compares only the values, ignoring timestamp, quality and other metadata
      implicit def valueOnlyEq[A: ValueType: Eq]: Eq[VariableValue[A]] = new Eq[VariableValue[A]] {

        override def isEqual(vv1: VariableValue[A], vv2: VariableValue[A]): scala.Boolean = {
          Eq[A].isEqual(vv1.value, vv2.value)
        }
      }
    }

    implicit final class EqInfixOps[A](private val a: A) extends AnyVal {
      /**
       * If no Eq[A] is in scope, the comparison fails to compile.
       */
      def ===(other:A)(implicit eq: Eq[A]): scala.Boolean = eq.isEqual(a, other)
    }
  }

  implicit object DoubleEq extends Eq[scala.Double]{

    /**
     * Plain == on doubles, so NaN never equals itself and 0.0 equals -0.0.
     */
    override def isEqual(a1: scala.Double, a2: scala.Double): scala.Boolean = a1 == a2
  }
}
