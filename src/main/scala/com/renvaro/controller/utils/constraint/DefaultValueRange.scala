/*
 * A plain ordered range whose copy keeps its kind and whose withNaN turns it into a NaN-accepting
 * range with the same bounds.
 */
package com.renvaro.controller.utils.constraint

case class DefaultValueRange[T: Ordering](min: T, max: T) extends ValueRange[T] {

  type ThisType = DefaultValueRange[T]

  def name: String = "Range"

  def copy(min: T, max: T)(implicit ordering: Ordering[T]): ThisType = new DefaultValueRange(min, max)(ordering)

  def withNaN: NaNAcceptingValueRange[T] = new NaNAcceptingValueRange(min, max)(ordering)
}
