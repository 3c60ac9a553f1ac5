package com.renvaro.controller.common.informationmodel.binding

import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.ValueType

abstract class Binding[A] {
  // alias of the bound type, usable where the type parameter can not be named
  type self = A

  sealed trait Setter[-B] {
    protected[this] def ValueType : ValueType[B]
    protected[Binding] def doSet( a : self, b : B)
    /**
     * Only a value the ValueType extracts is written; otherwise the by-name ifMismatch runs, and
     * it is never evaluated on a match.
     */
    def setOrElse( a : self, any : Any, ifMismatch : => Unit) : Unit = {
      val matched = ValueType.unapply( any)
      if (!matched.isEmpty) doSet( a, matched.get)
      else ifMismatch
    }

    /**
     * Mismatching values are dropped without any notice.
     */
    def setIfMatching[B1 <: B]( a : self, any : Any): Unit = setOrElse(a, any, ())
    def set( a : self,  b: B) : Unit = doSet(a, b)
  }

  class Setter1[B](val set: (self, B) ⇒ Unit)( implicit protected val ValueType: ValueType[B]) extends Setter[B] {
    override protected[Binding] def doSet(a: A, b: B): Unit = set (a, b)
  }

  def s[B : ValueType](set: (self, B) ⇒ Unit) : Setter[B] = new Setter1(set)

  //can not only be read, also be set
  def map: Map[Path, Setter[_]]
  /**
   * Order follows the map's key iteration, which a plain Map does not fix.
   */
  def paths : Seq[Path] = map.keys.toVector
}
