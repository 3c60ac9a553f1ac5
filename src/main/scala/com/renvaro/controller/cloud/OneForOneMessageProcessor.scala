/*
 * Serializes each message frame separately by passing a one-element sequence to the serializer.
 * The result holds one serialized entry per input frame, in input order, and its second component
 * is always empty.
 */
package com.renvaro.controller.cloud

import com.renvaro.controller.cloud.api.MessageProcessor.ProcessorResult
import com.renvaro.controller.cloud.api.{MessageFrame, MessageProcessor, MessageType}
import com.renvaro.controller.cloud.api.serialization.MessageSerializer

final class OneForOneMessageProcessor[T: MessageType](implicit serializer: MessageSerializer[T]) extends MessageProcessor[T] {
  override def processMessages(messages: Seq[MessageFrame[T]]):
    MessageProcessor.ProcessorResult[T] = {

    val serializedMessages =
      messages.map(msg => serializer.serialize(Seq(msg.data)))

    ProcessorResult(serializedMessages, Seq.empty)
  }
}
