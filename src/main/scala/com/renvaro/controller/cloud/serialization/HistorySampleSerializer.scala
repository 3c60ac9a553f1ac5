/*
 * Flattens the segments of every batch into one JSON array under "HistoryTrackSegments", gzips the
 * compact text and wraps it with version 1 and the original batches. The registries taken from
 * vtRegistry satisfy the mixed-in registry components, and AnyValueTypeJsonProtocol uses them.
 * Formats are chosen per segment and per value at runtime from their value types, not from one
 * fixed implicit.
 */
package com.renvaro.controller.cloud.serialization

import spray.json._
import com.renvaro.controller.cloud.api._
import com.renvaro.controller.utils.io.ZipUtils
import com.renvaro.controller.common.informationmodel.IMRegistry
import com.renvaro.controller.servicebinding.spray.json.AnyValueTypeJsonProtocolComponent
import com.renvaro.controller.cloud.api.serialization.MessageSerializer
import com.renvaro.controller.servicebinding.spray.json.ValueTypedValueJsonProtocol
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.{SymbolListRegistryComponent, ValueType, ValueTypeRegistryComponent}

private[cloud] final class HistorySampleSerializer(vtRegistry: IMRegistry)
  extends MessageSerializer[EAIHistoryTrackSegments]()(MessageType.HistoryTrackSegments)
  with AnyValueTypeJsonProtocolComponent
  with ValueTypeRegistryComponent with SymbolListRegistryComponent {

  /**
   * Supplies the registry members that the component traits declare, so AnyValueTypeJsonProtocol
   * can resolve value types and symbol lists.
   */
  val valueTypeRegistry = vtRegistry.valueTypeRegistry
  val symbolListRegistry = vtRegistry.symbolListRegistry

  val version = 1

  def serialize(messages: Seq[EAIHistoryTrackSegments]): SerializedMessage[EAIHistoryTrackSegments] = {
    require(messages.nonEmpty, "'messages' must not be empty")
    val jsonRep = JsObject(
      "HistoryTrackSegments" -> JsArray(messages.flatMap(_.segments).map(segment => {
        // Each history item is a (timestamp, item) pair, split below into parallel qualities,
        // timestamps and values arrays of equal length, matched by index.
        JsObject(
          "variablePath" -> segment.variablePath.toJson(ValueTypedValueJsonProtocol.canonicalPathJsonFormat),
          "timespan" -> JsObject(
            "fromInclusive" -> segment.timespan.fromInclusive.toJson(AnyValueTypeJsonProtocol.valueTypedJsonFormat(ValueType.DateTimeValueType)),
            "untilExclusive" -> segment.timespan.untilExclusive.toJson(AnyValueTypeJsonProtocol.valueTypedJsonFormat(ValueType.DateTimeValueType))
          ),
          "valueType" -> JsString(segment.valueType.toString),
          "metadata" -> {
            // The metadata writer needs a format for the segment's own value type, because the
            // metadata holds values of that type.
            val vtf = AnyValueTypeJsonProtocol.valueTypedJsonFormat(segment.metadata.valueType)
            AnyValueTypeJsonProtocol.variableMetadataJsonFormat(vtf, segment.metadata.valueType).write(segment.metadata)
          },
          "historyItems" -> JsObject(
            "qualities" -> JsArray(segment.historyItems.map(_._2.quality.toJson(AnyValueTypeJsonProtocol.valueTypedJsonFormat(Quality.ValueType))).toVector),
            "timestamps" -> JsArray(segment.historyItems.map(_._1.toJson(AnyValueTypeJsonProtocol.valueTypedJsonFormat(ValueType.DateTimeValueType))).toVector),
            "values" -> JsArray(segment.historyItems.map(e => {
              // Each value is encoded with the format of its own item's value type, not of the
              // segment's.
              val vt = e._2.valueType
              // Declared implicit so that toJson on the next line picks it up.
              implicit val vf = AnyValueTypeJsonProtocol.valueTypedJsonFormat(vt)
              e._2.value.toJson
            }).toVector)
          )
        )
      }).toVector)).compactPrint

    new SerializedHistoryTrackSegmentsMessage(version, ZipUtils.gzipString(jsonRep), messages)
  }
}
