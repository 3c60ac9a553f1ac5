/*
 * Classifies values against a range into named limit states, and lets those states be looked up by
 * their name strings.
 */
package com.renvaro.controller.common.informationmodel.variables

import com.renvaro.controller.utils.constraint.ValueRange

sealed trait Limit {
  val name:String
}

object Limit{
  /**
   * Bounds are inclusive: for range 0 to 10, value 12 gives HighLmt, while value 10 gives
   * defaultLimit.
   */
  def forRange[T](range:ValueRange[T], value:T, defaultLimit:Limit=NoneLmt) : Limit = {
    import range.ordering._
    if(value < range.min) LowLmt
    else if(value > range.max) HighLmt
    else defaultLimit
  }

  val all:Set[Limit] = Set(NoneLmt, LowLmt, HighLmt, ConstantLmt)
  /**
   * Keys come from each object's name, so "low" maps to LowLmt.
   */
  val byName:Map[String, Limit] = all.map(l => l.name -> l).toMap
}

case object NoneLmt extends NoneLimit { val name = "none" }
case object LowLmt  extends LowLimit  { val name = "low" }
case object HighLmt extends HighLimit { val name = "high" }
case object ConstantLmt extends ConstantLimit { val name = "constant" }

sealed trait ConstantLimit extends Limit
sealed trait HighLimit extends Limit
sealed trait LowLimit  extends Limit
sealed trait NoneLimit extends Limit
