/*
 * Turns a non-empty batch of events into a gzip-compressed JSON payload of the Event message type,
 * tagged with the incarnation id given to the constructor. The companion object holds the implicit
 * event format that serialize needs to encode the list.
 */
package com.renvaro.controller.cloud.serialization

import com.renvaro.controller.cloud.api.{SerializedMessage, SerializedEventMessage, MessageType}
import com.renvaro.controller.cloud.api.serialization.MessageSerializer
import com.renvaro.controller.common.informationmodel.events.Event
import com.renvaro.controller.servicebinding.spray.json.EventJsonProtocol
import spray.json._
import com.renvaro.controller.utils.io.ZipUtils

private[cloud] object EventMessageV1Serializer {
  import com.renvaro.controller.servicebinding.spray.json.EventJsonProtocol._
  /**
   * Lifts EventJsonWriter into the JsonFormat[Event] that messages.toJson requires in serialize.
   */
  private implicit val eventFormat: JsonFormat[Event] = EventJsonProtocol.lift(EventJsonWriter)
}

private[cloud] final class EventMessageV1Serializer(incarnationId: String)
  extends MessageSerializer[Event]()(MessageType.Event) {
  import EventMessageV1Serializer.eventFormat
  import EventJsonProtocol._

  val version = 1

  def serialize(messages: Seq[Event]): SerializedMessage[Event] = {
    // An empty batch fails here with an IllegalArgumentException.
    require(messages.nonEmpty, "'messages' must not be empty")
    // Builds e.g. {"incarnationId":"abc","events":[...]} with no whitespace.
    val jsonRep = JsObject(
      "incarnationId" -> JsString(incarnationId),
      "events" -> messages.toJson).compactPrint

    // Keeps the original events next to the compressed bytes.
    new SerializedEventMessage(version, ZipUtils.gzipString(jsonRep), messages)
  }
}
