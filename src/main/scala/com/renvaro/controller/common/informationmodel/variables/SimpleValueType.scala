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

object SimpleValueType {
  /**
   * The implicit simple value types, for importing into lexical scope.
   */
  object Implicits {
    implicit val booleanValueType: SimpleValueType[Boolean] = ValueType.BooleanValueType
    implicit val intValueType: SimpleValueType[Int] = ValueType.IntValueType
    implicit val longValueType: SimpleValueType[Long] = ValueType.LongValueType
    implicit val floatValueType: SimpleValueType[Float] = ValueType.FloatValueType
    implicit val doubleValueType: SimpleValueType[Double] = ValueType.DoubleValueType
    implicit val stringValueType: SimpleValueType[String] = ValueType.StringValueType
  }
}
