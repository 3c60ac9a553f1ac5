package com.renvaro.controller.servicebinding.spray.json

import com.renvaro.controller.common.informationmodel.variables.SymbolList
import spray.json.{ JsString, JsValue, JsonWriter }

/**
 * JsonWriter for symbols to be written as part of variable values
 */
object SymbolListSymbolJsonWriter extends JsonWriter[SymbolList#Symbol] {
   /**
    * Write-only; a symbol is emitted as its name string.
    */
   override def write(obj: SymbolList#Symbol): JsValue = JsString(obj.name)
 }
