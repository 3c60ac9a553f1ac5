/*
 * Encodes Operation values as a one-byte tag, followed by a payload only for Subscribe and Write,
 * which delegate to subSer and writeAny from the self-typed traits. The companion object holds the
 * tags, and deserializeFrom reads the tag first to choose the case. ExternalOperation reuses the
 * same serializer through narrow.
 */
package com.renvaro.controller.remote.serializer

import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.utils.serialization.Serializer
import com.renvaro.controller.utils.serialization.Serializer._
import shapeless._

import java.nio.ByteBuffer

object OperationSerializers {
  // One-byte tags written ahead of each serialized operation
  private val ReadId: Byte        = 0
  private val WriteId: Byte       = 1
  private val RestoreId: Byte     = 2
  private val BrowseId: Byte      = 3
  private val DestroyId: Byte     = 4
  private val SubscribeId: Byte   = 5
  private val UnsubscribeId: Byte = 6

}

import OperationSerializers._

trait OperationSerializers {
  self: WriteSerializers with SubscribeSerializers =>

  implicit val op: Serializer[Operation] = new Serializer[Operation] {
    def serializeTo(value: Operation, byteBuffer: ByteBuffer): Unit = {
      value match {
        case Read => byteBuffer.put(ReadId)
        case RestoreDefault => byteBuffer.put(RestoreId)
        case Browse => byteBuffer.put(BrowseId)
        case Destroy => byteBuffer.put(DestroyId)
        case Unsubscribe => byteBuffer.put(UnsubscribeId)
        // The tag must be put before the payload, because deserializeFrom consumes it first to
        // pick subSer.
        case x: Subscribe =>
          byteBuffer.put(SubscribeId)
          subSer.serializeTo(x, byteBuffer)
        case x: Write[_] =>
          byteBuffer.put(WriteId)
          writeAny.serializeTo(x, byteBuffer)
        // Any operation outside these seven cases throws, and nothing is written for it.
        case x => throw new IllegalArgumentException(s"Operation $x is obviously not supposed to be serialized.")
      }
    }

    def deserializeFrom(byteBuffer: ByteBuffer): Operation = {
      // get() advances the buffer position past the tag, so payload decoders start at their own
      // data.
      byteBuffer.get() match {
        case ReadId => Read
        case WriteId => writeAny.deserializeFrom(byteBuffer)
        case RestoreId => RestoreDefault
        case BrowseId => Browse
        case SubscribeId => subSer.deserializeFrom(byteBuffer)
        case DestroyId => Destroy
        case UnsubscribeId => Unsubscribe
        // An unknown tag such as 9 throws BadObjectIdException after its byte has been consumed.
        case x => throw new BadObjectIdException(s"Cannot deserialize operation with invalid id: $x")

      }
    }
  }

  implicit val externalOperationSerializer: Serializer[ExternalOperation] = op.narrow[ExternalOperation]

}
