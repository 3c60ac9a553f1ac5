/*
 * Converts between the controller's variable model (value types, variable values, quality and
 * limit symbols) and OPC XML-DA schema types and typed values. Outgoing values pass through
 * variableValueToTypedValue, which handles symbol lists and duration or path sequences itself and
 * hands every other type to valueTypeToXmlSchemaType to pick the schema type that builds the
 * value. Quality and limit are mapped separately, and opcQualityOption combines them only when
 * either differs from its default. Incoming values take the reverse route:
 * xmlSchemaTypeToValueType recovers the value type and typedValueToVariableValue rewraps the raw
 * value. The enumsAsInt switch decides how symbol lists are encoded in both outgoing conversions.
 */
package com.renvaro.controller

import com.renvaro.controller.utils.exception.UnsupportedValueTypeException

import com.renvaro.opcxmlda.messages.{OPCQuality, OpcXMLDAXmlSchemaTypeExtension => OpcXmlSchemaTypes, OPCQualityBits, OPCLimitBits}
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.utils.xml.format.{TypedValue, XmlSchemaType}

package object opcxmldabinding {
  import com.renvaro.controller.utils.bool.Implicits._
  import com.renvaro.controller.common.informationmodel.structure._
  import com.renvaro.controller.utils.formatter.Formatter

  /**
   * Fixed at true, so symbol-list values go out as their numeric symbol value; false would send
   * symbol names. Both outgoing conversions read this flag, so the schema type and the encoded
   * value always agree.
   */
  val enumsAsInt = true

  /**
   * Maps a controller value type to its OPC XML-DA schema type, one case per scalar type and, for
   * sequences, one per element type; any type without a case raises UnsupportedValueTypeException.
   */
  def valueTypeToXmlSchemaType(valueType: ValueType[_]):XmlSchemaType[_] = {
    valueType match {
      case ValueType.BooleanValueType => OpcXmlSchemaTypes.BooleanSchemaType
      case ValueType.ByteValueType => OpcXmlSchemaTypes.ByteSchemaType
      case ValueType.UByteValueType => OpcXmlSchemaTypes.UByteSchemaType
      case ValueType.ShortValueType => OpcXmlSchemaTypes.ShortSchemaType
      case ValueType.UShortValueType => OpcXmlSchemaTypes.UShortSchemaType
      case ValueType.IntValueType => OpcXmlSchemaTypes.IntSchemaType
      case ValueType.UIntValueType => OpcXmlSchemaTypes.UIntSchemaType
      case ValueType.LongValueType => OpcXmlSchemaTypes.LongSchemaType
      case ValueType.ULongValueType => OpcXmlSchemaTypes.ULongSchemaType
      case ValueType.FloatValueType => OpcXmlSchemaTypes.FloatSchemaType
      case ValueType.DoubleValueType => OpcXmlSchemaTypes.DoubleSchemaType
      case ValueType.DecimalValueType => OpcXmlSchemaTypes.DecimalSchemaType
      case ValueType.StringValueType => OpcXmlSchemaTypes.StringSchemaType
      case ValueType.PathValueType => OpcXmlSchemaTypes.PathSchemaType
      case ValueType.DurationValueType => OpcXmlSchemaTypes.DurationSchemaType
      case ValueType.DateTimeValueType => OpcXmlSchemaTypes.DateTimeSchemaType
      // Symbol-list value types are parameterised per list, so they are matched by class, not by
      // equality, and all of them share one schema type.
      case _: SymbolListValueType[_] => {
        enumsAsInt match {
          case true => OpcXmlSchemaTypes.IntSchemaType
          case false => OpcXmlSchemaTypes.StringSchemaType
        }
      }
      // The SeqValueType extractor exposes the element type, which picks the array schema type; an
      // element type with no case below, such as UByte or a nested sequence, falls through to the
      // exception.
      case SeqValueType(x :ValueType[_]) => {
        (x: ValueType[_]) match {
          case ValueType.BooleanValueType => OpcXmlSchemaTypes.ArrayOfBooleanSchemaType
          case ValueType.ByteValueType => OpcXmlSchemaTypes.ArrayOfByteSchemaType
          case ValueType.ShortValueType => OpcXmlSchemaTypes.ArrayOfShortSchemaType
          case ValueType.UShortValueType => OpcXmlSchemaTypes.ArrayOfUShortSchemaType
          case ValueType.IntValueType => OpcXmlSchemaTypes.ArrayOfIntSchemaType
          case ValueType.UIntValueType => OpcXmlSchemaTypes.ArrayOfUIntSchemaType
          case ValueType.LongValueType => OpcXmlSchemaTypes.ArrayOfLongSchemaType
          case ValueType.ULongValueType => OpcXmlSchemaTypes.ArrayOfULongSchemaType
          case ValueType.StringValueType => OpcXmlSchemaTypes.ArrayOfStringSchemaType
          case ValueType.PathValueType => OpcXmlSchemaTypes.ArrayOfPathSchemaType
          case ValueType.FloatValueType => OpcXmlSchemaTypes.ArrayOfFloatSchemaType
          case ValueType.DoubleValueType => OpcXmlSchemaTypes.ArrayOfDoubleSchemaType
          case ValueType.DecimalValueType => OpcXmlSchemaTypes.ArrayOfDecimalSchemaType
          case ValueType.DateTimeValueType => OpcXmlSchemaTypes.ArrayOfDateTimeSchemaType
          case ValueType.DurationValueType => OpcXmlSchemaTypes.ArrayOfDurationSchemaType
          case _: SymbolListValueType[_] => {
            enumsAsInt match {
              case true => OpcXmlSchemaTypes.ArrayOfIntSchemaType
              case false => OpcXmlSchemaTypes.ArrayOfStringSchemaType
            }
          }
          // The message names the outer sequence type, not the unsupported element type.
          case _ => throw new UnsupportedValueTypeException(s"ValueType '${valueType.name}' is not handled in function valueTypeToXmlSchemaType.")
        }
      }
      case _ => throw new UnsupportedValueTypeException(s"ValueType '${valueType.name}' is not handled in function valueTypeToXmlSchemaType.")
    }
  }

  /**
   * Builds the typed value for a variable, picking the schema type and converting the raw value;
   * only the cases before the fallback change the shape of the value.
   */
  def variableValueToTypedValue(variableValue:VariableValue[_]): TypedValue[_] = {
    // For enums we need to use the value of the symbol
    variableValue.valueType match {
      case t: SymbolListValueType[_] => {
        variableValue.value match {
          // The symbol-list value type itself serves as the extractor for the raw value; a value
          // it does not accept has no matching case and raises a MatchError.
          case t(symbol: SymbolList#Symbol) => enumsAsInt match {
            case true => OpcXmlSchemaTypes.IntSchemaType.Value(symbol.value)
            case false => OpcXmlSchemaTypes.StringSchemaType.Value(symbol.name)
          }
        }
      }
      case SeqValueType(_: SymbolListValueType[_]) => {
        // The cast is unchecked because of erasure: the elements are only known to be symbols when
        // map reads their value or name.
        val symbols = variableValue.value.asInstanceOf[Seq[SymbolList#Symbol]]
        enumsAsInt match {
          case true => OpcXmlSchemaTypes.ArrayOfIntSchemaType.Value(symbols map (x => x.value))
          case false => OpcXmlSchemaTypes.ArrayOfStringSchemaType.Value(symbols map (x => x.name))
        }
      }

      // Durations and paths are sent as formatted strings
      case ValueType.DurationValueType.seqType => {
        // The local alias only shortens the cast; the case above matches by equality with the
        // duration sequence type, so sequences of other types never reach it.
        type a = Seq[org.joda.time.Duration]
        val durations = variableValue.value.asInstanceOf[a]
        // Each duration becomes text through the shared duration formatter, so the result is an
        // array of strings, for example two durations give a two-element string array.
        val strings = durations map (d => Formatter.DurationFormatter.toString(d))
        OpcXmlSchemaTypes.ArrayOfStringSchemaType.Value(strings)
      }
      case ValueType.PathValueType.seqType => {
        type a = Seq[Path]
        val paths = variableValue.value.asInstanceOf[a]
        // Paths are rendered with the path formatter, giving one string per path in the same
        // order.
        val strings = paths.map (path => Path.Formatter.toString(path))
        OpcXmlSchemaTypes.ArrayOfStringSchemaType.Value(strings)
      }
      // Every other type, including single durations, paths and plain sequences, gets its schema
      // type and lets that type's value constructor convert the raw value; unsupported types throw
      // from valueTypeToXmlSchemaType before any conversion.
      case _ => {
        val xmlType = valueTypeToXmlSchemaType(variableValue.valueType)
        xmlType.value(variableValue.value)
      }
    }
  }

  /**
   * Any limit without its own case maps to None, the same bits as NoneLmt.
   */
  def limitBits(limit:Limit): OPCLimitBits.Value = {
    limit match {
      case NoneLmt => 		OPCLimitBits.None
      case LowLmt => 		OPCLimitBits.Low
      case HighLmt => 	  OPCLimitBits.High
      case ConstantLmt => 	OPCLimitBits.Constant
      case _ => OPCLimitBits.None
    }
  }

  /**
   * Each listed quality maps to the OPC bits of matching meaning; any quality symbol not listed
   * falls back to Bad, so an unknown quality is never reported as Good.
   */
  def qualityBits(quality:Quality.Symbol): OPCQualityBits.Value = {
    quality match {
      case Quality.Good => OPCQualityBits.Good
      case Quality.Bad => OPCQualityBits.Bad
      case Quality.BadWaitingForInitialData => OPCQualityBits.BadWaitingForInitialData
      case Quality.BadNotConnected => OPCQualityBits.BadNotConnected
      case Quality.BadConfiguration => OPCQualityBits.BadConfigurationError
      case Quality.BadDeviceFailure => OPCQualityBits.BadDeviceFailure
      case Quality.BadSensorFailure => OPCQualityBits.BadSensorFailure
      case Quality.BadLastKnownValue => OPCQualityBits.BadLastKnownValue
      case Quality.BadCommFailure => OPCQualityBits.BadCommFailure
      case Quality.BadOutOfService => OPCQualityBits.BadOutOfService
      case Quality.Uncertain => OPCQualityBits.Uncertain
      case Quality.UncertainLastUsableValue	=> OPCQualityBits.UncertainLastUsableValue
      case Quality.UncertainSensorNotAccurate => OPCQualityBits.UncertainSensorNotAccurate
      case Quality.UncertainEUExceeded => OPCQualityBits.UncertainEUExceeded
      case Quality.UncertainSubNormal => OPCQualityBits.UncertainSubNormal
      case _ => OPCQualityBits.Bad
    }
  }

  /**
   * We create the OPCQuality optional.
   * We send no quality as the default quality is Good which is equivalent to no quality specified
   */
  def opcQualityOption[A](variableValue:VariableValue[A]): Option[OPCQuality] = {
    ((variableValue.quality != Quality.Good || variableValue.limit != NoneLmt)
      option
      (OPCQuality(qualityBits(variableValue.quality), limitBits(variableValue.limit))))
  }

  /**
   * Inverse of valueTypeToXmlSchemaType for incoming data; an Int schema type always gives
   * IntValueType, so integers that were sent as enums come back as plain ints.
   */
  def xmlSchemaTypeToValueType(xmlType:XmlSchemaType[_]):ValueType[_] = {
    xmlType match {
      case OpcXmlSchemaTypes.BooleanSchemaType => ValueType.BooleanValueType
      case OpcXmlSchemaTypes.ByteSchemaType => ValueType.ByteValueType
      case OpcXmlSchemaTypes.UByteSchemaType => ValueType.UByteValueType
      case OpcXmlSchemaTypes.ShortSchemaType => ValueType.ShortValueType
      case OpcXmlSchemaTypes.UShortSchemaType => ValueType.UShortValueType
      case OpcXmlSchemaTypes.IntSchemaType => ValueType.IntValueType
      case OpcXmlSchemaTypes.UIntSchemaType => ValueType.UIntValueType
      case OpcXmlSchemaTypes.LongSchemaType => ValueType.LongValueType
      case OpcXmlSchemaTypes.ULongSchemaType => ValueType.ULongValueType
      case OpcXmlSchemaTypes.FloatSchemaType => ValueType.FloatValueType
      case OpcXmlSchemaTypes.DoubleSchemaType => ValueType.DoubleValueType
      case OpcXmlSchemaTypes.DecimalSchemaType => ValueType.DecimalValueType
      case OpcXmlSchemaTypes.StringSchemaType => ValueType.StringValueType
      case OpcXmlSchemaTypes.DurationSchemaType => ValueType.DurationValueType
      case OpcXmlSchemaTypes.DateTimeSchemaType => ValueType.DateTimeValueType
      case OpcXmlSchemaTypes.ArrayOfBooleanSchemaType => SeqValueType(ValueType.BooleanValueType)
      case OpcXmlSchemaTypes.ArrayOfByteSchemaType => SeqValueType(ValueType.ByteValueType)
      case OpcXmlSchemaTypes.ArrayOfShortSchemaType => SeqValueType(ValueType.ShortValueType)
      case OpcXmlSchemaTypes.ArrayOfUShortSchemaType => SeqValueType(ValueType.UShortValueType)
      case OpcXmlSchemaTypes.ArrayOfIntSchemaType => SeqValueType(ValueType.IntValueType)
      case OpcXmlSchemaTypes.ArrayOfUIntSchemaType => SeqValueType(ValueType.UIntValueType)
      case OpcXmlSchemaTypes.ArrayOfLongSchemaType => SeqValueType(ValueType.LongValueType)
      case OpcXmlSchemaTypes.ArrayOfULongSchemaType => SeqValueType(ValueType.ULongValueType)
      case OpcXmlSchemaTypes.ArrayOfStringSchemaType => SeqValueType(ValueType.StringValueType)
      case OpcXmlSchemaTypes.ArrayOfFloatSchemaType => SeqValueType(ValueType.FloatValueType)
      case OpcXmlSchemaTypes.ArrayOfDoubleSchemaType => SeqValueType(ValueType.DoubleValueType)
      case OpcXmlSchemaTypes.ArrayOfDecimalSchemaType => SeqValueType(ValueType.DecimalValueType)
      case OpcXmlSchemaTypes.ArrayOfDateTimeSchemaType => SeqValueType(ValueType.DateTimeValueType)
      // Schema types without a case, such as path, unsigned-byte arrays and duration or path
      // arrays, raise UnrecognizedXMLSchemaTypeException.
      case _ =>
        throw new UnrecognizedXMLSchemaTypeException(s"Type ${xmlType.typeName} " +
          s"is not handled in function xmlSchemaTypeToValueType")
    }
  }

  /**
   * Rewraps a received typed value as a variable value, deriving the value type from its schema
   * type; an unknown schema type throws before any value is built.
   */
  def typedValueToVariableValue(typedValue:TypedValue[_]) : VariableValue[Any] = {
    val valueType = xmlSchemaTypeToValueType(typedValue.xmlSchemaType)
    // The raw value is passed through unchanged, and the cast erases the value type's parameter so
    // it fits the VariableValue[Any] result.
    VariableValue[Any](typedValue.value)(valueType = valueType.asInstanceOf[ValueType[Any]])
  }

}
