/*
 * Defines an exception for an unhandled SymbolList#Symbol, plus a helper that throws it.
 */
package com.renvaro
package controller.common.informationmodel.variables

class UnhandledSymbolException (msg: String) extends Exception(msg) {
  def this(symbol: SymbolList#Symbol) = this(s"Unhandled symbol '${symbol}'")
}

object UnhandledSymbolException {
  import scala.annotation.elidable
  import elidable.ASSERTION

  /**
   * When compiled with elision above ASSERTION level, calls to this method are removed, so nothing
   * is thrown.
   */
  @elidable(ASSERTION)
  def unhandledSymbol(symbol: SymbolList#Symbol): Unit = throw new UnhandledSymbolException(symbol)
}
