/*
 * Symbol list keyed "common.Limit" that says whether a value is bounded low or high, is constant,
 * or has no limit.
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object Limit extends SymbolList(
  """The limit property informs a client whether the provided value is limited to
    |an upper or lower boundary and to judge based on this information how to use and/or render the value.
    |This SymbolList is compatible with its equivalent OPC counterpart.""".stripMargin) {

  /**
   * This is declared as a def, not a val as in the other lists, and it returns the same key on
   * every call.
   */
  override def uniqueName: String = "common.Limit"

  val None = Symbol("none", "No limit.")
  val Low = Symbol("low", "A low limit.")
  val High = Symbol("high", "A high limit.")
  val Constant = Symbol("constant", "A constant limit.")
}
