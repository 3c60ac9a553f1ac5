/*
 * Encodes WriteMultipleResult into a ByteBuffer and decodes it again, using generic derivation
 * through Serializer.Generic. The self-type brings in anyWriteResponse and pathNotFound, and the
 * private implicit wmResponse uses them to handle each WriteOperationResponse as a one-byte tag
 * followed by its payload.
 */
package com.renvaro.controller.remote.serializer

import java.nio.ByteBuffer

import com.renvaro.controller.common.informationmodel.messages.{PathNotFound, WriteMultipleResult, WriteOperationResponse, WriteResponse}
import com.renvaro.controller.remote.serializer.WriteMultipleResultSerializer._
import com.renvaro.controller.utils.serialization.Serializer
import com.renvaro.controller.utils.serialization.Serializer.Generic.{hCons, hNil}

trait WriteMultipleResultSerializer {
  this: WriteResponseSerializers with PathNotFoundSerializer ⇒

  //TODO: Need to enforce exhaustive pattern matching, otherwise may fail at runtime
  private[this] implicit val wmResponse: Serializer[WriteOperationResponse] = new Serializer[WriteOperationResponse] {
    override def serializeTo(value: WriteOperationResponse, byteBuffer: ByteBuffer): Unit = {
      value match {
        case resp : WriteResponse[_] ⇒
          // The tag goes in before the payload so that deserializeFrom can choose the decoder; a
          // PathNotFound is written as byte 1 followed by its own fields.
          byteBuffer.put(WriteResponseId)
          anyWriteResponse.serializeTo(resp, byteBuffer)
        case pnf : PathNotFound ⇒
          byteBuffer.put(PathNotFoundId)
          pathNotFound.serializeTo(pnf, byteBuffer)
      }
    }

    override def deserializeFrom(byteBuffer: ByteBuffer): WriteOperationResponse = {
      byteBuffer.get match {
        case WriteResponseId ⇒ anyWriteResponse.deserializeFrom(byteBuffer).asInstanceOf[WriteOperationResponse]
        case PathNotFoundId ⇒ pathNotFound.deserializeFrom(byteBuffer).asInstanceOf[WriteOperationResponse]
        // Any tag other than 0 or 1 throws, and by then the buffer position has already moved past
        // the tag byte.
        case unknown ⇒ throw new BadObjectIdException(s"Unexpected write response id: $unknown")
      }
    }
  }
  /**
   * The private implicit wmResponse is in scope during this derivation.
   */
  val writeMultipleResultSer: Serializer[WriteMultipleResult] = Serializer.Generic.generic
}

object WriteMultipleResultSerializer{
  /**
   * These tag values are part of the byte format, so changing them makes bytes written earlier
   * unreadable.
   */
  private val WriteResponseId : Byte = 0
  private val PathNotFoundId : Byte = 1
}
