/*
 * Indexes every symbol list in all by its uniqueName, built lazily on first lookup; a later list
 * with a repeated name replaces the earlier one.
 */
package com.renvaro.controller.common.informationmodel.variables

abstract class AbstractSymbolListRegistry extends SymbolListRegistry {

  private lazy val symbolListsByName: Map[String, SymbolList] =
    all.map { symbolList =>
      (symbolList.uniqueName, symbolList)
    }(collection.breakOut)

  override def symbolListForName(name: String): Option[SymbolList] = {
    symbolListsByName.get(name)
  }

  override def nameForSymbolList(symbolList: SymbolList): Option[String] = {
    val name = symbolList.uniqueName
    if (symbolListsByName.contains(name)) Some(name) else None
  }

}
