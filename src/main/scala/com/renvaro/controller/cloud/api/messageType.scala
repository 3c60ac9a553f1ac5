package com.renvaro.controller.cloud.api

import com.renvaro.controller.common.informationmodel.events.Event
import com.renvaro.controller.utils.types.ImplicitResolving

/**
  * Base trait of message types supported by EAI.
  *
  * Each sent message has its type, which can be one of:
  * - [[MessageType.Event]]
  * - [[MessageType.StatusSnapshot]]
  * - [[MessageType.StatusPatch]]
  * - [[MessageType.HistoryTrackSegments]]
  *
  * or raw (serialized) version of one specific messages listed above:
  * - [[SerializedMessageType.Event]]
  * - [[SerializedMessageType.StatusSnapshot]]
  * - [[SerializedMessageType.StatusPatch]]
  * - [[SerializedMessageType.HistoryTrackSegments]].
  *
  * [[MessageType#name]] method defines string names of available message types.
  *
  * @tparam T type of accepted message
  */
sealed trait MessageType[+T] {
  /**
   * Wire name of the kind. Serialized variants copy it from their origin type, so the typed and
   * byte-string forms of one kind report the same string.
   */
  def name: String

  /**
   * String interpolation and logging therefore show the wire name, not the object name.
   */
  override def toString: String = name
}

/**
 * These case objects sit in the companion, so a MessageType[X] is found implicitly without
 * imports. With +T, each also conforms to MessageType of any supertype of its message.
 */
object MessageType extends ImplicitResolving[MessageType] {

  /**
    * [[MessageType]] of [[com.renvaro.controller.common.informationmodel.events.Event]] message.
    */
  implicit case object Event extends MessageType[Event] {
    val name = "eaiEvent"
  }

  /**
    * [[MessageType]] of [[com.renvaro.controller.cloud.api.EAIStatusSnapshot]] message.
    */
  implicit case object StatusSnapshot extends MessageType[EAIStatusSnapshot] {
    val name = "eaiStatusSnapshot"
  }

  /**
    * [[MessageType]] of [[com.renvaro.controller.cloud.api.EAIStatusPatch]] message.
    */
  implicit case object StatusPatch extends MessageType[EAIStatusPatch] {
    val name = "eaiStatusPatch"
  }

  /**
    * [[MessageType]] of [[com.renvaro.controller.cloud.api.EAIHistoryTrackSegments]] message.
    */
  implicit case object HistoryTrackSegments extends MessageType[EAIHistoryTrackSegments] {
    /**
     * Unlike the others, this name is not the object name with an "eai" prefix. Serialized
     * HistoryTrackSegments reuses "eaiHistory" as well.
     */
    val name = "eaiHistory"
  }
}

/**
  * Message type that accepts serialized (as byte string) version of one of
  * [[com.renvaro.controller.common.informationmodel.events.Event]],
  * [[com.renvaro.controller.cloud.api.EAIStatusSnapshot]],
  * [[com.renvaro.controller.cloud.api.EAIStatusPatch]],
  * [[com.renvaro.controller.cloud.api.EAIHistoryTrackSegments]] messages.
  *
  * Particular message type is recognized during implicit resolution and saved as [[SerializedMessageType#originMessageType]].
  */
sealed abstract class SerializedMessageType[+A: MessageType] extends MessageType[Seq[Byte]] {

  /**
    * Origin [[com.renvaro.controller.cloud.api.MessageType]] name, e.g. for serialized [[com.renvaro.controller.cloud.api.EAIStatusSnapshot]] value returns ``"eaiStatusSnapshot"``.
    */
  val name: String = MessageType[A].name

  /**
    * Real ([[MessageType]]) version of this specific serialized version.
    */
  val originMessageType: MessageType[A] = MessageType[A]
}

/**
 * All four objects are MessageType[Seq[Byte]], so only their type argument tells them apart when
 * resolving SerializedMessageType[X].
 */
object SerializedMessageType extends ImplicitResolving[SerializedMessageType] {

  /**
    * [[SerializedMessageType]] of [[com.renvaro.controller.common.informationmodel.events.Event]] byte string message.
    */
  implicit case object Event extends SerializedMessageType[Event]

  /**
    * [[SerializedMessageType]] of [[com.renvaro.controller.cloud.api.EAIStatusSnapshot]] byte string message.
    */
  implicit case object StatusSnapshot extends SerializedMessageType[EAIStatusSnapshot]

  /**
    * [[SerializedMessageType]] of [[com.renvaro.controller.cloud.api.EAIStatusPatch]] byte string message.
    */
  implicit case object StatusPatch extends SerializedMessageType[EAIStatusPatch]

  /**
    * [[SerializedMessageType]] of [[com.renvaro.controller.cloud.api.EAIHistoryTrackSegments]] byte string message.
    */
  implicit case object HistoryTrackSegments extends SerializedMessageType[EAIHistoryTrackSegments]
}
