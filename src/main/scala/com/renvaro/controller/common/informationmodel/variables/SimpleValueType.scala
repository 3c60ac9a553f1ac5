package com.renvaro.controller.common.informationmodel.variables

/**
 * Each simple type must supply its Seq type; seqValueTypeOf in ValueType resolves implicits
 * through it.
 */
trait SimpleValueType[T] extends ValueType[T] {

  /** Gets the scala [[com.renvaro.controller.common.informationmodel.variables.ValueType]] of [[Seq]] of this simple type.
    *
    * @return the scala [[com.renvaro.controller.common.informationmodel.variables.ValueType]] of [[Seq]] of this simple type.
    */
  def seqType: SeqValueType[T]
}
