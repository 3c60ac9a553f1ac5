/*
 * Converts the controller's information-model types to and from spray-json: limits, quality
 * symbols, pattern types, variable metadata, variable values, and the VariableInfo and Write
 * messages built on them. Mixing in the trait brings these implicit formats into scope, and the
 * companion object supplies the JSON field names they share. Metadata formats look for the
 * internal-type key to decide between the default metadata shape and the internal one. Value
 * formats fill any missing timestamp, quality or limit with fixed defaults so that only "value" is
 * required.
 */
package com.renvaro.controller.servicebinding.spray.json

import com.renvaro.controller.common.informationmodel._
import com.renvaro.controller.common.informationmodel.patterns.{PatternType, PatternTypeRegistry}
import com.renvaro.controller.utils.constraint.Constraint
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.common.informationmodel.messages.{Write, VariableInfo}
import spray.json._
import spray.json.DefaultJsonProtocol._
import ValueTypedValueJsonProtocol._
import VariableMetadataJsonProtocol._
import InformationModelJsonProtocol._
import InternalMetadataJsonProtocol.{InternalTypeKey, IndexKey, PersistencyKey, AccessRightsKey, MinUpdateRateKey, MaxUpdateRateKey}
import com.renvaro.controller.servicebinding.spray.utils.{JsObjectExtension, MappedJsonFormat}
import org.joda.time.{DateTimeZone, DateTime}
import com.renvaro.controller.common.informationmodel.variables.SymbolList.Symbol

trait InformationModelJsonProtocol extends InternalMetadataJsonProtocol {

  implicit object LimitFormat extends JsonFormat[Limit] {
    /**
     * Extractor that succeeds only for names found in Limit.byName, so the match below rejects
     * unknown names the same way as non-strings.
     */
    private object LimitNameOf { def unapply(name: String): Option[Limit] = Limit.byName.get(name) }
    def write(obj: Limit) = JsString(obj.name)
    /**
     * A string naming a known limit returns that Limit; any other string or JSON type raises
     * deserializationError.
     */
    def read(json: JsValue) = json match {
      case JsString(LimitNameOf(limit)) => limit
      case _ => deserializationError(s"Expected string with a limit in $json")
    }
  }

  implicit val qualityFormat: JsonFormat[Quality.Symbol] = SymbolListSymbolJsonFormat(Quality)
  /**
   * Scoped private[this] so the DateTime format from ValueTypedValueJsonProtocol serves this
   * trait's value timestamps without being exported as an implicit to code that mixes the trait
   * in.
   */
  private[this] implicit def dateTimeFormat: JsonFormat[DateTime] = ValueTypedValueJsonProtocol.DateTimeJsonFormat
  implicit val patternTypeJsonFormat: JsonFormat[PatternType] =
    // Reads a string by looking it up with PatternTypeRegistry.byName, failing on an unknown name,
    // and writes canonicalName, so a round trip needs the registry to resolve canonical names.
    MappedJsonFormat.Any[PatternType, String]( { patternTypeName:String =>
      PatternTypeRegistry.byName(patternTypeName).getOrElse {
        deserializationError(s"Unknown Pattern type name: '$patternTypeName'")
      }
    })({ x:PatternType => x.canonicalName } )

  implicit def variableMetadataJsonFormat[T:JsonFormat:ValueType] = new VariableMetadataJsonFormat[T]

  class VariableMetadataJsonFormat[T:JsonFormat:ValueType] extends RootJsonFormat[VariableMetadata[T]] {

    /**
     * Each field falls back to its VariableMetadata.Defaults value when absent; the default
     * variable value falls back to None, and the history kind is taken from readHistoryKind.
     */
    private def readDefaultMetadata(jsObject: JsObject) =
      VariableMetadata[T](description = jsObject.getOrElse(DescriptionName, VariableMetadata.Defaults.Description),
      eu = jsObject.getOrElse(EngineeringUnitName, VariableMetadata.Defaults.EU),
      constraint = jsObject.getOrElse[Constraint[T]](ConstraintName, VariableMetadata.Defaults.Constraint),
      delta = jsObject.getOrElse[Option[Seq[T]]](DeltaName, VariableMetadata.Defaults.Delta),
      fractionalDigits = jsObject.getOrElse[Option[Int]](FractionalDigitsName, VariableMetadata.Defaults.FractionalDigits),
      immediatePersistence = jsObject.getOrElse(ImmediatePersistenceName, VariableMetadata.Defaults.ImmediatePersistence),
      validation = jsObject.getOrElse[ValidationPolicy](ValidationName, VariableMetadata.Defaults.ValidationPolicy),
      writeable = jsObject.getOrElse(WriteableName, VariableMetadata.Defaults.Writeable),
      historyKind = readHistoryKind[T](jsObject).getOrElse(VariableMetadata.Defaults.HistoryKind),
      defaultVariableValue = jsObject.getOrElse[Option[VariableValue[T]]](DefaultName, None)
    )

    def write(obj: VariableMetadata[T]) = {
      // History and historyKind are both derived from obj.historyKind through separate writers.
      // Writeable and the update rates pass explicit writers rather than the implicit ones.
      def commonFields = Seq(
        DescriptionName -> obj.description.toJson,
        EngineeringUnitName -> obj.eu.toJson,
        ConstraintName -> obj.constraint.toJson,
        ValueRangeName -> eaiValueRangeJsonFormat[T].write(obj.range),
        DeltaName -> obj.delta.toJson,
        FractionalDigitsName -> obj.fractionalDigits.toJson,
        ValidationName -> obj.validation.toJson,
        WriteableName -> obj.writeable.toJson(booleanJsonWriter),
        HistoryName -> historyJsonWriter.write(obj.historyKind),
        HistoryKindName -> historyKindJsonWriter.write(obj.historyKind),
        ImmediatePersistenceName -> obj.immediatePersistence.toJson,
        DefaultName -> obj.default.toJson
      )
      def defaultFields(obj: DefaultVariableMetadata[T]) = commonFields
      // Internal metadata writes every common field plus its internal keys; the access rights are
      // written as their string form.
      def internalFields(obj: InternalVariableMetadata[T]) = commonFields ++ Seq (
        InternalTypeKey -> obj.internalType.toJson,
        IndexKey -> obj.index.toJson,
        PersistencyKey -> obj.persistency.toJson,
        AccessRightsKey -> obj.accessRights.string.toJson,
        MinUpdateRateKey -> obj.minUpdateRate.toJson(EAIFloatJsonFormat),
        MaxUpdateRateKey -> obj.maxUpdateRate.toJson(EAIFloatJsonFormat)
            )

      // The matched field list becomes the object's members, and the object then goes through
      // withoutNulls.
      JsObject((obj match {
        case x:DefaultVariableMetadata[T] => defaultFields(x)
        case x:InternalVariableMetadata[T] => internalFields(x)
        case _ => ???
      }): _*).withoutNulls
    }
    def read(json: JsValue) = { val jsObject = json.asJsObject
      // The presence of the internal-type key selects the reader: any value there hands the whole
      // object to internal; otherwise the default-metadata reader fills gaps with defaults.
      jsObject.get(InternalTypeKey) match {
        case Some(x) => internal(x, jsObject)
        case None => readDefaultMetadata(jsObject)
      }
    }
  }

  class VariableValueJsonFormat[T:JsonFormat:ValueType] extends RootJsonFormat[VariableValue[T]] {

    /**
     * Only "value" is read with no fallback. A missing timestamp becomes the current UTC time at
     * the moment of reading, a missing quality becomes Quality.Good and a missing limit becomes
     * NoneLmt. For example, {"value": 3} reads as 3, the current time, Good and NoneLmt.
     */
    def read(json: JsValue) = { val jsObject = json.asJsObject
      VariableValue[T](
        value = jsObject[T](ValueName),
        timestamp = jsObject.getOrElse[DateTime](TimestampName, DateTime.now(DateTimeZone.UTC)),
        quality = jsObject.getOrElse[Quality.Symbol](QualityName, Quality.Good),
        limit = jsObject.getOrElse[Limit](LimitName, NoneLmt)
      )
    }

    def write(obj: VariableValue[T]) = JsObject(
      ValueName -> obj.value.toJson,
      TimestampName -> obj.timestamp.toJson,
      QualityName -> obj.quality.toJson,
      LimitName -> obj.limit.toJson
    )
  }

  class VariableInfoJsonFormat[T:JsonFormat:ValueType] extends RootJsonFormat[VariableInfo[T]] {
    /**
     * Writes description alongside metadata and value, but read below builds the VariableInfo from
     * metadata and value only and does not read description.
     */
    def write(obj: VariableInfo[T]) = JsObject(
      DescriptionName -> obj.description.toJson,
      MetadataName -> obj.metadata.toJson,
      ValueName -> obj.value.toJson
    )
    def read(json: JsValue) = { val jsObject = json.asJsObject
      VariableInfo(jsObject[VariableMetadata[T]](MetadataName), jsObject[VariableValue[T]](ValueName))
    }
  }

  class WriteJsonFormat[T:JsonFormat:ValueType] extends RootJsonFormat[Write[T]] {
    /**
     * A Write carries a single VariableValue under "value", encoded with the value format above.
     */
    def write(obj: Write[T]) = JsObject(
      ValueName -> obj.value.toJson
    )
    def read(json: JsValue) = { val jsObject = json.asJsObject
      Write(jsObject[VariableValue[T]](ValueName))
    }
  }

  /**
   * Each of these implicit defs builds a new format instance every time an implicit of the type is
   * resolved.
   */
  implicit def variableValueJsonFormat[T:JsonFormat:ValueType]: RootJsonFormat[VariableValue[T]] = new VariableValueJsonFormat[T]

  implicit def variableInfoJsonFormat[T:JsonFormat:ValueType]: RootJsonFormat[VariableInfo[T]] = new VariableInfoJsonFormat[T]

  implicit def writeJsonFormat[T:JsonFormat:ValueType]: RootJsonFormat[Write[T]] = new WriteJsonFormat[T]

}

object InformationModelJsonProtocol {
  /**
   * JSON member names shared by the formats in the trait; they are also imported at the top of the
   * file so the trait can use them unqualified.
   */
  val ValueName = "value"
  val QualityName = "quality"
  val LimitName = "limit"
  val MetadataName = "metadata"
  val TimestampName = "timestamp"
  val DescriptionName = "description"
  val EngineeringUnitName = "eu"
  val HistoryName = "history"
  val HistoryKindName = "historyKind"
  val ConstraintName = "constraint"
  val ValueRangeName = "range"
  val DeltaName = "delta"
  val FractionalDigitsName = "fractionalDigits"
  val ImmediatePersistenceName = "immediatePersistence"
  val ValidationName = "validation"
  val WriteableName = "writeable"
  val DefaultName = "default"
}
