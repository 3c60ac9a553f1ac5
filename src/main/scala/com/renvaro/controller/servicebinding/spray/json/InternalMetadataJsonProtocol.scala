/*
 * Converts internal variable metadata to and from spray-json. The trait builds
 * InternalVariableMetadata from a JSON object and supplies formats for symbol lists, internal
 * model types and persistency, while the companion holds the key strings. Implementers must
 * provide symbolListByName, because symbol lists are written by name only and read back by lookup.
 * The internal type comes in as its own JsValue and is decoded through the implicit
 * internalTypeFormat, which hands off to SymbolListFormat when a symbolList key is present.
 */
package com.renvaro.controller.servicebinding.spray.json

import spray.json.DefaultJsonProtocol._
import spray.json._
import ValueTypedValueJsonProtocol._
import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.internalmodel._
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.servicebinding.spray.utils._
import InformationModelJsonProtocol._
import com.renvaro.controller.common.informationmodel.internalmodel.Persistency.{PersistentInSlave, PersistentInMaster, Transient}
import com.renvaro.controller.servicebinding.spray.json.VariableMetadataJsonProtocol._
import com.renvaro.controller.utils.constraint.Constraint

trait InternalMetadataJsonProtocol {

  /**
   * Resolves a symbol list's unique name to an instance; returning None makes
   * SymbolListFormat.read raise a deserialization error.
   */
  protected[this] def symbolListByName(name: String): Option[SymbolList]

  import InternalMetadataJsonProtocol._

  // The history kind field takes precedence over the history field.
  protected[this] def readHistoryKind[A: JsonFormat : ValueType](jsObject: JsObject): Option[HistoryKind[A]] = {
    // A non-string value or an unknown kind name yields None here, so the plain history field is
    // tried next.
    def fromHistoryKindField() = {
      jsObject.get(HistoryKindName) flatMap {
        case kind: JsString => com.renvaro.controller.common.informationmodel.symbollists.HistoryKind.get(kind.value)
        case _ => None
      } map {
        case com.renvaro.controller.common.informationmodel.symbollists.HistoryKind.None => WithoutHistory
        case com.renvaro.controller.common.informationmodel.symbollists.HistoryKind.HistoryAvailable => WithHistoryAvailable
        case com.renvaro.controller.common.informationmodel.symbollists.HistoryKind.HistorySuggested => WithHistorySuggested
        // Any other recognised kind becomes WithoutHistory instead of None, so in that case the
        // history field is not consulted.
        case default => WithoutHistory
      }
    }

    def fromHistoryField() =
      jsObject.get(HistoryName).map(jsValue => historyJsonReader[A].read(jsValue))

    // When neither field is present the result is None, and internal falls back to the default
    // history kind.
    fromHistoryKindField() orElse fromHistoryField()
  }

  /**
   * Optional fields fall back to VariableMetadata.Defaults. The index, access rights and both
   * update rates raise a deserialization error when their key is missing. Update rates are decoded
   * with EAIFloatJsonFormat rather than the default Float format.
   */
  protected[this] def internal[A: JsonFormat : ValueType](internalTypeValue: JsValue, jsObject: JsObject): InternalVariableMetadata[A] = {
    InternalVariableMetadata[A](
      description = jsObject.getOrElse(DescriptionName, VariableMetadata.Defaults.Description),
      eu = jsObject.getOrElse(EngineeringUnitName, VariableMetadata.Defaults.EU),
      constraint = jsObject.getOrElse[Constraint[A]](ConstraintName, VariableMetadata.Defaults.Constraint),
      delta = jsObject.getOrElse[Option[Seq[A]]](DeltaName, VariableMetadata.Defaults.Delta),
      fractionalDigits = jsObject.getOrElse[Option[Int]](FractionalDigitsName, VariableMetadata.Defaults.FractionalDigits),
      validation = jsObject.getOrElse[ValidationPolicy](ValidationName, VariableMetadata.Defaults.ValidationPolicy)(ValidationPolicyFormat),
      historyKind = readHistoryKind[A](jsObject).getOrElse(VariableMetadata.Defaults.HistoryKind),
      internalType = internalTypeValue.convertTo[InternalModelType[A]],
      index = jsObject.get(IndexKey).map(_.convertTo[Int]).getOrElse(deserializationError(s"No valid index in $jsObject")),
      persistency = jsObject.getOrElse[Persistency](PersistencyKey, deserializationError(s"No valid persistency in $jsObject")),
      accessRights = jsObject.get(AccessRightsKey).map({
        // Access rights arrive as a JSON string and are wrapped in AccessRights.
        string => AccessRights(string.convertTo[String])
      }).getOrElse(deserializationError(s"No valid access rights in $jsObject")),
      minUpdateRate = jsObject.get(MinUpdateRateKey).map(_.convertTo[Float](EAIFloatJsonFormat)).getOrElse(deserializationError(s"No valid minUpdateRate in $jsObject")),
      maxUpdateRate = jsObject.get(MaxUpdateRateKey).map(_.convertTo[Float](EAIFloatJsonFormat)).getOrElse(deserializationError(s"No valid maxUpdateRate in $jsObject"))
    )
  }

  /**
   * Only the unique name is written, as {"name": ...}, so a list round-trips only if
   * symbolListByName knows that name. A missing name key or an unknown name fails the read.
   */
  implicit object SymbolListFormat extends JsonFormat[SymbolList] {
    override def write(obj: SymbolList): JsValue = JsObject(
      NameName -> obj.uniqueName.toJson
    )

    override def read(json: JsValue): SymbolList = json.asJsObject.get(NameName).flatMap({
      jsValue =>
        symbolListByName(jsValue.convertTo[String])
    }).getOrElse(deserializationError(s"Unable to parse symbol list from $json"))
  }

  /**
   * On read, a symbolList key selects ImTypeSymbolList; otherwise the type is looked up by its
   * name field. For example, {"symbolList":{"name":"X"}} becomes ImTypeSymbolList wrapping the
   * list that symbolListByName returns for "X".
   */
  class InternalModelTypeFormat[A: JsonFormat : ValueType] extends RootJsonFormat[InternalModelType[A]] {
    override def write(obj: InternalModelType[A]): JsValue = obj match {
      case ss: ImTypeSymbolList[_] => JsObject(SymbolListKey -> ss.symbolList.toJson)
      case default => JsObject(NameName -> default.name.toJson)
    }

    override def read(json: JsValue): InternalModelType[A] = json.asJsObject.get(SymbolListKey) match {
      // Because of erasure, the cast to InternalModelType[A] is not checked at runtime.
      case Some(jsValue) => ImTypeSymbolList(jsValue.convertTo[SymbolList]).asInstanceOf[InternalModelType[A]]
      case None => InternalModelType.byName(json.asJsObject.get(NameName).map(_.convertTo[String]).getOrElse(deserializationError(s"No valid internal model type in $json.")))
    }
  }

  /**
   * Creates a new format on each call, so implicit resolution works for any A that has JsonFormat
   * and ValueType, as internal needs.
   */
  implicit def internalTypeFormat[A: JsonFormat : ValueType]: RootJsonFormat[InternalModelType[A]] = new InternalModelTypeFormat[A]

  /**
   * Each persistency value is encoded as a bare JSON string equal to its case name.
   */
  implicit object PersistencyFormat extends JsonFormat[Persistency] {
    val TransientName = "Transient"
    val PersistentInMasterName = "PersistentInMaster"
    val PersistentInSlaveName = "PersistentInSlave"

    override def write(obj: Persistency): JsValue = obj match {
      case Transient => JsString(TransientName)
      case PersistentInMaster => JsString(PersistentInMasterName)
      case PersistentInSlave => JsString(PersistentInSlaveName)
    }

    override def read(json: JsValue): Persistency = json match {
      // Capitalised names in these patterns are matched as constant values rather than bound as
      // new variables. Renaming them to lowercase would make the first case match every string.
      case JsString(TransientName) => Transient
      case JsString(PersistentInMasterName) => PersistentInMaster
      case JsString(PersistentInSlaveName) => PersistentInSlave
      case _ => deserializationError(s"No valid Persistency in $json")
    }
  }
}

/**
 * JSON key names used by the trait's reads and writes, visible throughout the json package.
 */
object InternalMetadataJsonProtocol {
  private[json] val SymbolListKey = "symbolList"
  private[json] val InternalTypeKey = "internalType"
  private[json] val IndexKey = "index"
  private[json] val PersistencyKey = "persistency"
  private[json] val AccessRightsKey = "accessRights"
  private[json] val MinUpdateRateKey = "minUpdateRate"
  private[json] val MaxUpdateRateKey = "maxUpdateRate"

}
