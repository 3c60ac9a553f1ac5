package com.renvaro.controller.common.histories.service

/**
 * A generation is a value, which describes a multiple of a base-resolution, based on 2^value
 * e.g.
 * a generation of 2 represents a resolution which is 4 times the base resolution.
 */
final case class Generation(value: Int) extends AnyVal {

  /**
   * @return true if this generation contains values from [[that]] generation in itself
   */
  def includes(that: Generation): Boolean = this.value >= that.value

  /**
   * @return true if this generation is included in [[that]] generation
   */
  def includedIn(that: Generation): Boolean = that includes this
}

object Generation {
  /**
   * Orders by value, so a sort puts lower generations first and max picks the one with the highest
   * value.
   */
  implicit val ordering: Ordering[Generation] = Ordering.by(_.value)
}
