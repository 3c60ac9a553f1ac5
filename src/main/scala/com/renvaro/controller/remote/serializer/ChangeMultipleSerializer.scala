/*
 * Writes a SubscribeOperationResponse as a one-byte tag followed by the bytes of the serializer
 * for its kind: Changed under tag 0 and PathNotFound under tag 1. Reading switches on that tag.
 * The trait only compiles when mixed in with the traits that supply anyChange and pathNotFound.
 * The tagged serializer is a private implicit, so the ChangedMultiple serializer can find it when
 * it is derived.
 */
package com.renvaro.controller.remote.serializer

import java.nio.ByteBuffer

import com.renvaro.controller.common.informationmodel.messages.{ChangedMultiple, Changed, PathNotFound, SubscribeOperationResponse}
import com.renvaro.controller.utils.serialization.Serializer
import com.renvaro.controller.utils.serialization.Serializer._
import com.renvaro.controller.utils.serialization.Serializer.Generic._
import shapeless.{LabelledGeneric, Lazy}

object ChangeMultipleSerializer{
    /**
     * Both writer and reader must use these same tag values for a response to decode as the same
     * kind.
     */
    private val ChangeId:Byte = 0
    private val PathNotFoundId:Byte = 1
}

trait ChangeMultipleSerializer{
    self: ShapelessAkkaSerializer with ChangeSerializers with PathNotFoundSerializer with BasicIMSerializers=>

    private implicit val subscribeResp = new Serializer[SubscribeOperationResponse] {
        override def serializeTo(value: SubscribeOperationResponse, byteBuffer: ByteBuffer): Unit = {
            value match {
                case change:Changed[_] =>
                    byteBuffer.put(ChangeMultipleSerializer.ChangeId)
                    anyChange.serializeTo(change,byteBuffer)
                case notFound:PathNotFound =>
                    byteBuffer.put(ChangeMultipleSerializer.PathNotFoundId)
                    pathNotFound.serializeTo(notFound,byteBuffer)
            }
        }

        override def deserializeFrom(byteBuffer: ByteBuffer): SubscribeOperationResponse = {
            // The tag byte is consumed before delegating, so the nested serializer starts at the
            // first payload byte; any tag other than 0 or 1 raises BadObjectIdException.
            byteBuffer.get() match{
                case ChangeMultipleSerializer.ChangeId =>
                    anyChange.deserializeFrom(byteBuffer)
                case ChangeMultipleSerializer.PathNotFoundId =>
                    pathNotFound.deserializeFrom(byteBuffer)
                case other =>
                    throw new BadObjectIdException("Unexpected response id: "+other)
            }
        }
    }
    /**
     * Built field by field from the LabelledGeneric representation; Lazy defers resolving the
     * serializer for that representation.
     */
    implicit val changeMultipleSer: Serializer[ChangedMultiple] = {
        val generic = LabelledGeneric[ChangedMultiple]
        Serializer.Generic.generic(generic, implicitly[Lazy[Serializer[generic.Repr]]])
    }
}
