/*
 * Builds spray-json formats for messages whose payload type is known only at runtime, picking each
 * value's format from its ValueType and recording that type's name in a "valueType" JSON field.
 * Writers take the ValueType from the object, obtain a value format through valueTypedJsonFormat,
 * wrap it in the message's own format and add the type name. Readers resolve the stored name
 * through the value type registry and then read with the matching format. The enclosing trait must
 * be mixed with the value type and symbol list registries, which supply both name lookups.
 */
package com.renvaro.controller.servicebinding.spray.json

import spray.json._
import com.renvaro.controller.common.informationmodel.messages.{Write, VariableInfo}
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.exception.UnsupportedValueTypeException
import com.renvaro.controller.utils.collection.immutable.ByKeyExtractor
import ValueTypedValueJsonProtocol._

trait AnyValueTypeJsonProtocolComponent {
  registryComponent: ValueTypeRegistryComponent with SymbolListRegistryComponent =>

  object AnyValueTypeJsonProtocol extends InformationModelJsonProtocol {

    /**
     * Lazy, so the registry is first touched on the first read rather than while this object is
     * built; it serves as the pattern extractor that turns a type name into its ValueType in
     * AnyValueTypedJsonReader.
     */
    private[this] lazy val ValueTypeOfName = new ByKeyExtractor(valueTypeRegistry.byName)

    override def symbolListByName(name: String): Option[SymbolList] = symbolListRegistry.symbolListForName(name)

    // name of the JSON field that carries the value type
    private[this] val ValueTypeName = "valueType"

    /**
     * Maps each simple value type to its format; a symbol list type gets a format bound to its own
     * list, cast back to A because the type pattern loses it, and any other simple type throws
     * UnsupportedValueTypeException.
     */
    private[this] def simpleValueTypedJsonFormat[A](implicit valueType: SimpleValueType[A]): JsonFormat[A] = valueType match {
      case BooleanValueType ⇒ DefaultJsonProtocol.BooleanJsonFormat
      case ByteValueType ⇒ DefaultJsonProtocol.ByteJsonFormat
      case ShortValueType ⇒ DefaultJsonProtocol.ShortJsonFormat
      case IntValueType ⇒ DefaultJsonProtocol.IntJsonFormat
      case LongValueType ⇒ DefaultJsonProtocol.LongJsonFormat
      case UByteValueType ⇒ UByteJsonFormat
      case UShortValueType ⇒ UShortJsonFormat
      case UIntValueType ⇒ UIntJsonFormat
      case ULongValueType ⇒ ULongJsonFormat
      case FloatValueType ⇒ EAIFloatJsonFormat
      case DoubleValueType ⇒ EAIDoubleJsonFormat
      case DecimalValueType ⇒ DefaultJsonProtocol.BigDecimalJsonFormat
      case StringValueType ⇒ DefaultJsonProtocol.StringJsonFormat
      case PathValueType ⇒ pathJsonFormat
      case DurationValueType ⇒ DurationJsonFormat
      case DateTimeValueType ⇒ DateTimeJsonFormat
      case AttachmentValueType ⇒ AttachmentJsonFormat
      case symbolListValueType: SymbolListValueType[_] ⇒ SymbolListSymbolJsonFormat(symbolListValueType.list).asInstanceOf[JsonFormat[A]]

      case _ ⇒ throw new UnsupportedValueTypeException("ValueType '" + valueType.name + "' not supported in method simpleValueTypedJsonFormat.")
    }

    private[this] def seqValueTypedJsonFormat[A](implicit valueType: SeqValueType[A]): JsonFormat[Seq[A]] = {
      val elementValueType = valueType.elementType
      // Element formats come only from the simple mapping, so an element type with no case there
      // fails here; spray's seqFormat picks up this implicit.
      implicit val elementFormat: JsonFormat[A] = simpleValueTypedJsonFormat(elementValueType)

      DefaultJsonProtocol.seqFormat[A]
    }

    /**
     * Entry point for every value format; the casts restore the type parameter that matching on
     * the erased classes drops.
     */
    implicit def valueTypedJsonFormat[A](implicit valueType: ValueType[A]): JsonFormat[A] = valueType match {
      case v: SimpleValueType[_] ⇒ simpleValueTypedJsonFormat(v.asInstanceOf[SimpleValueType[A]])
      case v: SeqValueType[_] ⇒ seqValueTypedJsonFormat(v.asInstanceOf[SeqValueType[A]]).asInstanceOf[JsonFormat[A]]
    }

    /**
     * Generic over the container B: valueType pulls the runtime type out of an instance, and
     * format turns a value format plus that type into the container's format.
     */
    class AnyValueTypedJsonWriter[A, B[_]](valueType: B[A] ⇒ ValueType[A], format: (JsonFormat[A], ValueType[A]) ⇒ JsonFormat[B[A]]) extends RootJsonWriter[B[A]] {
      override def write(obj: B[A]): JsValue = {

        // dispatch on actual object, then use context-dependent format bound to expected type
        val vt = valueType(obj)
        val valueWriter = format(valueTypedJsonFormat(vt), vt)

        val withoutTypeField = obj.toJson(valueWriter)
        // For example, a VariableValue typed IntValueType is written as its usual fields plus
        // "valueType" set to that type's name; asJsObject needs the container format to emit an
        // object, and the added field replaces any field of the same name.
        JsObject(withoutTypeField.asJsObject.fields + (ValueTypeName -> JsString(vt.name)))
      }
    }

    class AnyValueTypedJsonReader[B[_]](format: (JsonFormat[Any], ValueType[Any]) ⇒ JsonFormat[B[Any]]) extends RootJsonReader[B[Any]] {
      def read(json: JsValue): B[Any] = {
        val fields = json.asJsObject.fields

        fields.get(ValueTypeName) match {
          // Matches only names the registry knows, so a missing field, a non-string value or an
          // unknown name all reach deserializationError.
          case Some(JsString(ValueTypeOfName(valueType))) ⇒
            // we directly set the type parameter of the jsonReader from here
            val valueFormat = valueTypedJsonFormat(valueType).asInstanceOf[JsonFormat[Any]]
            // Reads at Any because the concrete type is only known now.
            format(valueFormat, valueType.asInstanceOf[ValueType[Any]]).read(json)
          case _ ⇒ spray.json.deserializationError("Missing / bad value type field in JSON: " + json)
        }
      }
    }

    // construct anonymous implicit writer instance that looks up value type before serialization
    implicit def anyVariableInfoJsonWriter[A]: RootJsonWriter[VariableInfo[A]] = new AnyValueTypedJsonWriter[A, VariableInfo](_.metadata.valueType, variableInfoJsonFormat(_, _))

    /**
     * Returns a new reader on each call, while the VariableValue and Write readers below are
     * single objects sharing the same logic.
     */
    implicit def anyVariableInfoJsonReader: RootJsonReader[VariableInfo[Any]] = new AnyValueTypedJsonReader[VariableInfo](variableInfoJsonFormat(_, _))

    // construct anonymous implicit writer instance that looks up value type before serialization
    implicit def anyVariableValueJsonWriter[A]: RootJsonWriter[VariableValue[A]] = new AnyValueTypedJsonWriter[A, VariableValue](_.valueType, variableValueJsonFormat(_, _))

    // construct anonymous implicit reader instance that looks up value type before deserialization
    implicit object AnyVariableValueJsonReader extends AnyValueTypedJsonReader[VariableValue](variableValueJsonFormat(_, _))

    // construct anonymous implicit reader instance that looks up value type before deserialization
    implicit object AnyWriteJsonReader extends AnyValueTypedJsonReader[Write](writeJsonFormat(_, _))

    // construct anonymous implicit writer instance that looks up value type before serialization
    implicit def anyWriteJsonWriter[A]: RootJsonWriter[Write[A]] = new AnyValueTypedJsonWriter[A, Write](_.value.valueType, writeJsonFormat(_, _))
  }

}
