/*
 * Provides pattern extractors that narrow a frame of unknown payload type to a typed frame when
 * its message type matches.
 */
package com.renvaro.controller.cloud.api

import com.renvaro.controller.utils.bool.Implicits._

final class MessageFrameExtractor[A, MFT[B] <: MessageFrame[B]](val messageType : MessageType[A]) extends AnyVal {
	// Matches only frames whose message type equals the extractor's type
	def unapply(candidate : MFT[_]) : Option[MFT[A]] = (candidate.messageType == messageType).option(candidate.asInstanceOf[MFT[A]])
}

object MessageFrameExtractor {
	/**
	 * Takes the message type implicitly and fixes the frame type to MessageFrame, so extractors
	 * for other frame subtypes use the constructor.
	 */
	def apply[A](implicit messageType : MessageType[A]) : MessageFrameExtractor[A, MessageFrame] = new MessageFrameExtractor[A, MessageFrame](messageType)
}
