package com.renvaro.controller.common.informationmodel.variables

/**
  * The symbol list value type defines the set of allowed values.
  *
  * @tparam T Type of the symbols. Must be a subclass of SymbolList.Symbol.
  */
abstract class SymbolListValueType[T <: SymbolList.Symbol] extends SimpleValueType[T] {

  /**
    * Returns the [[com.renvaro.controller.common.informationmodel.variables.SymbolList]] for this value type.
    * @return the symbol list for this type.
    */
  def list: SymbolList
}
