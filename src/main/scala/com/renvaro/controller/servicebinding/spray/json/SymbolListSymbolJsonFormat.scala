/*
 * Converts symbols of one given symbol list to and from JSON. Writing always emits the symbol's
 * name as a string. Reading accepts either that name or a number, which is looked up in the same
 * list as an integer. Any unmatched name, non-integral number or other JSON kind raises a
 * deserialization error.
 */
package com.renvaro.controller.servicebinding.spray.json

import com.renvaro.controller.common.informationmodel.variables.SymbolList
import spray.json.{ JsNumber, JsString, JsValue, JsonFormat, deserializationError }
import scala.util.control.Exception.catching

class SymbolListSymbolJsonFormat[A <: SymbolList](val symbolList: A) extends JsonFormat[A#Symbol] {
  def write(obj: A#Symbol): JsValue = JsString(obj.name)
  /**
   * The result type depends on this instance's symbolList and conforms to A#Symbol.
   */
  def read(json: JsValue): symbolList.Symbol = json match {
    case JsString(name) => symbolList.get(name) match {
      case Some(symbol) => symbol
      case None         => deserializationError("Expected the name of a symbol of symbol list " + symbolList + " but got " + json)
    }

    case JsNumber(value) => {
      // toIntExact throws for fractional or out-of-range numbers such as 2.5 or 3000000000.
      // catching turns that into None, so these inputs get the same error as an integer that names
      // no symbol.
      val symbolOption = catching(classOf[ArithmeticException]).opt(
        value.toIntExact).
        flatMap(symbolList.get(_))
      symbolOption match {
        case Some(symbol) => symbol
        case None         => deserializationError("Expected the value of a symbol of symbol list " + symbolList + " but got " + json)
      }
    }
    // Null, booleans, arrays and objects are rejected here.
    case _ => deserializationError("Expected a symbol of symbol list " + symbolList + " as String or Number but got " + json)
  }
}

object SymbolListSymbolJsonFormat {
  def apply[A <: SymbolList](symbolList: A): JsonFormat[A#Symbol] = new SymbolListSymbolJsonFormat(symbolList)
}
