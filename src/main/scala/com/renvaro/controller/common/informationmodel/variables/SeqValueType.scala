/*
 * Value type for sequences of one simple type: any Seq whose elements all match qualifies, an
 * empty one included, and its name prefixes seq/.
 */
package com.renvaro.controller.common.informationmodel.variables

final case class SeqValueType[T] private[variables](elementType: SimpleValueType[T]) extends ValueType[Seq[T]] {

  override val default: Seq[T] = Seq.empty

  override def isInstance(any: Any): Boolean = {
    any match {
      case seq: Seq[_] => seq.forall(elementType.isInstance)
      case _          => false
    }
  }

  override val name: String = s"seq/${elementType.name}"
}
