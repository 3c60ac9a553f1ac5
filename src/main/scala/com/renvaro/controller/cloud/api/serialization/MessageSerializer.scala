/*
 * Base for versioned serializers that turn a batch of messages into one serialized message.
 */
package com.renvaro.controller.cloud.api.serialization

import com.renvaro.controller.cloud.api.{MessageType, SerializedMessage}

abstract class MessageSerializer[T : MessageType] {
  def version: Int
  def serialize(messages: Seq[T]): SerializedMessage[T]
}
