/*
 * Defines the contract for processing a batch of typed frames, splitting them into serialized
 * messages and frames left unserialized.
 */
package com.renvaro.controller.cloud.api

abstract class MessageProcessor[T : MessageType] {
	import MessageProcessor._
	def processMessages(messages : Seq[MessageFrame[T]]) : ProcessorResult[T]
}

object MessageProcessor {
	case class ProcessorResult[T : MessageType](serialized : Seq[SerializedMessage[T]], notSerialized : Seq[MessageFrame[T]])
}
