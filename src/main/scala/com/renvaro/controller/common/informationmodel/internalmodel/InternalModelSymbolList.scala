/*
 * Wraps a symbol-list element as a SymbolList named after that element; construction calls
 * addSymbol once per symbol element, in element order.
 */
package com.renvaro.controller.common.informationmodel.internalmodel

import com.renvaro.controller.common.informationmodel.variables.SymbolList

case class InternalModelSymbolList(fromElement: Elements.SymbolListElement) extends SymbolList
{
  override def uniqueName = fromElement.name
  
  private[this] def addSymbol(symbol: Elements.SymbolElement) =
  {
    Symbol(symbol.name, "")
  }
  
  fromElement.symbols.foreach(addSymbol)
}
