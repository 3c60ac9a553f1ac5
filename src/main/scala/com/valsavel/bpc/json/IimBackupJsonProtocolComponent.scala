/*
 * Converts a backup, made of a header and an item-node snapshot, to and from spray-json objects
 * with the fields "header" and "snapshot". The writers build these objects directly. The readers
 * look each field up and convert it, and raise a deserialization error when a field is absent. The
 * header timestamp is encoded through the value-typed format for the DateTime value type. The
 * version is a plain version string that is parsed back through ShortVersion.FromString.
 */
package com.valsavel.bpc.json

import com.renvaro.controller.common.informationmodel.structure.ItemNode
import com.renvaro.controller.common.informationmodel.variables.{SymbolListRegistryComponent, ValueType, ValueTypeRegistryComponent}
import com.renvaro.controller.servicebinding.spray.json.{AnyValueTypeJsonProtocolComponent, ItemNodeJsonProtocolComponent}
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.utils.version.ShortVersion
import com.valsavel.bpc.persistence.api.{Header, IimBackup}
import org.joda.time.DateTime
import spray.json.{RootJsonWriter, JsString, JsValue, JsObject, JsonFormat, RootJsonReader, deserializationError}

trait IimBackupJsonProtocolComponent extends ItemNodeJsonProtocolComponent with AnyValueTypeJsonProtocolComponent{
  // Any concrete object that mixes in this trait must also provide the value-type registry, the
  // symbol-list registry and Logging.
  self: ValueTypeRegistryComponent with SymbolListRegistryComponent with Logging =>

  object IimBackupJsonProtocol {
    import spray.json.enrichAny
    import AnyValueTypeJsonProtocol._
    import ItemNodeJsonProtocol._

    private[this] implicit object ShortVersionFormat extends JsonFormat[ShortVersion] {
      def read(json: JsValue): ShortVersion = json match {
        // A string that the FromString extractor does not accept falls through to the error case,
        // the same as a non-string value.
        case JsString(ShortVersion.FromString(version)) => version
        case x => deserializationError("Unexpected json for version: " + x)
      }

      /**
       * This gives the same string that HeaderJsonWriter emits for iimVersion, so written headers
       * read back through this format.
       */
      def write(obj: ShortVersion): JsValue = JsString(obj.asVersionString)
    }

    implicit object HeaderJsonWriter extends RootJsonWriter[Header] {
      def write(obj: Header): JsValue = JsObject(
        "iimVersion" -> JsString(obj.iimVersion.asVersionString),
        "timestamp" -> obj.timestamp.toJson(valueTypedJsonFormat(ValueType.DateTimeValueType))
      )
    }

    implicit object HeaderJsonReader extends RootJsonReader[Header] {
      def read(json: JsValue) = {
        val jsObject = json.asJsObject
        // The version format is private, so it is passed explicitly here.
        val iimVersion: ShortVersion = readField(jsObject, "iimVersion")(ShortVersionFormat)
        val timestamp: DateTime = readField(jsObject, "timestamp")(valueTypedJsonFormat(ValueType.DateTimeValueType))
        new Header(iimVersion, timestamp)
      }
    }

    implicit object IimBackupJsonWriter extends RootJsonWriter[IimBackup] {
      def write(obj: IimBackup): JsValue = JsObject(
        "header" -> obj.header.toJson,
        "snapshot" -> obj.snapshot.toJson(ItemNodeJsonWriter)
      )
    }

    implicit object IimBackupJsonReader extends RootJsonReader[IimBackup] {
      def read(json: JsValue) = {
        val jsObject = json.asJsObject
        // The header is checked first, so when both fields are missing only the header error is
        // raised. The message embeds the whole pretty-printed input.
        val header = jsObject.fields.get("header") match {
          case Some(value) => value.convertTo[Header]
          case _ => deserializationError("Missing Header for iim backup in " + json.prettyPrint)
        }
        val snapshot = jsObject.fields.get("snapshot") match {
          case Some(value) => value.convertTo[ItemNode](ItemNodeJsonReader)
          case _ => deserializationError("Missing iim backup snapshot in " + json.prettyPrint)
        }

        new IimBackup(header, snapshot)
      }
    }

  }

}
