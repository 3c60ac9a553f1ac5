/*
 * Serializes value-type descriptions to JSON with spray-json. Each type becomes an object with its
 * own name, a "type" tag, and one detail field chosen by pattern match. Symbol lists also
 * serialize their symbols through SymbolMetaJsonWriter. Output only: both formats are lifted from
 * writers, so reading JSON with them is not supported.
 */
package com.renvaro.controller.servicebinding.spray.json

import com.renvaro.controller.utils.exception.UnsupportedValueTypeException
import com.renvaro.controller.common.informationmodel.variables._
import spray.json.DefaultJsonProtocol
import spray.json.JsField
import spray.json.JsObject
import spray.json.JsString
import spray.json.JsValue
import spray.json.RootJsonFormat
import spray.json.RootJsonWriter
import spray.json.enrichAny
import spray.json.JsNumber

object TypeMetaJsonProtocol extends DefaultJsonProtocol {

  object ValueTypeJsonWriter extends RootJsonWriter[ValueType[_]] {
    /**
     * The implicit symbol format lets `.toJson` on the symbol collection below find an element
     * format.
     */
    implicit private[this] val symbolListFormat = lift(SymbolMetaJsonWriter)

    /**
     * Built once when the object initializes, so every match case reuses the same "type" pairs.
     */
    private[this] val builtInTypeField: JsField    = typeField("built-in")
    private[this] val seqTypeField: JsField        = typeField("array")
    private[this] val symbolListTypeField: JsField = typeField("symbollist")

    override def write(obj: ValueType[_]): JsValue = {
      def xmlSchemaUri(obj: ValueType[_]): String =
        s"http://www.w3.org/2001/XMLSchema#${obj.name}"

      // Every branch puts this name first, so all outputs carry "valueType".
      val selfField = "valueType" -> JsString(obj.name)
      obj match {
        case ValueType.BooleanValueType  |
             ValueType.ByteValueType     | ValueType.ShortValueType   | ValueType.IntValueType   | ValueType.LongValueType  |
             ValueType.UByteValueType    | ValueType.UShortValueType  | ValueType.UIntValueType  | ValueType.ULongValueType |
             ValueType.FloatValueType    | ValueType.DoubleValueType  | ValueType.DecimalValueType |
             ValueType.StringValueType   | ValueType.PathValueType    |
             ValueType.DurationValueType | ValueType.DateTimeValueType =>
          // Built-in types from XMLSchema
          JsObject(
            selfField,
            builtInTypeField,
            "uri" -> JsString(xmlSchemaUri(obj)))
        // Only the element type's name is written, not its full description.
        case seqType:SeqValueType[_] =>
          // Sequences of simple value types.
          JsObject(
            selfField,
            seqTypeField,
            "items" -> JsString(seqType.elementType.name))
        // Each symbol becomes a name, description and value object via SymbolMetaJsonWriter.
        case symbolListType:SymbolListValueType[_] =>
          // Enumerations (a.k.a. symbol lists),
          // which assign numbers to symbolic values.
          JsObject(
            selfField,
            symbolListTypeField,
            "elements" -> symbolListType.list.all.toJson)
        // Any ValueType outside the cases above fails the whole write.
        case _ =>
          // Any other value type is not supported.
          throw new UnsupportedValueTypeException(
            s"ValueType '${obj.name}' not supported in method write.")
      }
    }

    /**
     * Called by the field initializers above.
     */
    def typeField(typeName: String): (String, JsString) =
      "type" -> JsString(typeName)

  }

  /**
   * Implicit, so `.toJson` works on any ValueType in scope.
   */
  implicit val valueTypeFormat:RootJsonFormat[ValueType[_]] =
    lift(ValueTypeJsonWriter)

  /**
   * The type projection accepts symbols from any SymbolList instance.
   */
  implicit object SymbolMetaJsonWriter extends RootJsonWriter[SymbolList#Symbol] {
    def write(obj: SymbolList#Symbol): JsValue =
      JsObject(
        "name"        -> JsString(obj.name),
        "description" -> JsString(obj.description),
        "value"      -> JsNumber(obj.value)
      )
  }

}
