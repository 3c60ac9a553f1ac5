/*
 * Maps names to symbol lists and back, and lists every registered one.
 */
package com.renvaro.controller.common.informationmodel.variables

trait SymbolListRegistry {
  def symbolListForName(name:String):Option[SymbolList]
  def nameForSymbolList(symbolList:SymbolList):Option[String]
  def all:Set[SymbolList]
}
