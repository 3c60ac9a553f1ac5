/*
 * Base for symbol-list value types, adding nothing to SymbolListValueType.
 */
package com.renvaro.controller.common.informationmodel.variables

import scala.collection.JavaConversions._

abstract class AbstractSymbolListValueType[T <: SymbolList.Symbol] extends SymbolListValueType[T] {}
