package com.renvaro.controller.cloud.api

import com.renvaro.controller.common.informationmodel.events.Event

/**
 * A message with data to send to the cloud.
 *
 */
sealed abstract class MessageFrame[+T : MessageType] extends MessageData[T] {
  /**
   * Taken once, at construction, from the context-bound implicit.
   */
  val messageType: MessageType[T] = MessageType[T]
}

/**
 * A is the type of the originals; data is always bytes, so messageType is keyed by A, not by the
 * data type.
 */
sealed abstract class SerializedMessage[A : SerializedMessageType] extends MessageData[Seq[Byte]] {
  def version : Int

  val messageType: SerializedMessageType[A] = SerializedMessageType[A]

  /**
   * Byte count, recomputed on every call; a List-backed Seq walks the whole payload.
   */
  def size = data.length

  def metadataDump = s"${this.getClass.getSimpleName}(ver:$version, type:$messageType, size:$size)"

  val originals : Seq[A]
}

/**
 * A single message to send to the cloud.
 */
final case class Message[+T : MessageType](data:T) extends MessageFrame[T]

/**
 * A batch of messages to send to the cloud.
 */
final case class MessagesBatch(messages:TraversableOnce[MessageFrame[_]])

final case class SerializedEventMessage(version:Int, data:Seq[Byte], originals:Seq[Event]) extends SerializedMessage[Event]
final case class SerializedStatusSnapshotMessage(version:Int, data:Seq[Byte], originals:Seq[EAIStatusSnapshot]) extends SerializedMessage[EAIStatusSnapshot]
final case class SerializedStatusPatchMessage(version:Int, data:Seq[Byte], originals:Seq[EAIStatusPatch]) extends SerializedMessage[EAIStatusPatch]
final case class SerializedHistoryTrackSegmentsMessage(version:Int, data:Seq[Byte], originals:Seq[EAIHistoryTrackSegments]) extends SerializedMessage[EAIHistoryTrackSegments]

/**
 * A batch of serialized messages to send to the cloud.
 */
final case class SerializedMessagesBatch(messages:TraversableOnce[SerializedMessage[_]])

sealed trait MessageData[+T] {
  def data:T
  /**
   * Left existential because serialized messages key their type by the originals, not by
   * Seq[Byte].
   */
  def messageType:MessageType[_]
}
