/*
 * Widens the inherited range test so that a Float or Double NaN is accepted whatever the bounds.
 */
package com.renvaro.controller.utils.constraint

case class NaNAcceptingValueRange[T: Ordering](min: T, max: T) extends ValueRange[T] {

  type ThisType = NaNAcceptingValueRange[T]

  override val name: String = "NaNAcceptingRange"

  @inline
  private[this] def isNaN(value: T): Boolean = value match {
    case float: Float => float.isNaN
    case double: Double => double.isNaN
    case _ => false
  }

  override def contains(value: T): Boolean = isNaN(value) || super.contains(value)

  def copy(min: T, max: T)(implicit ordering: Ordering[T]): ThisType = new NaNAcceptingValueRange(min, max)(ordering)

  def withNaN: NaNAcceptingValueRange[T] = this
}
