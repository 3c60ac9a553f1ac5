/*
 * Builds a binary serializer for AddressedV2 messages for each operation kind by wrapping an
 * operation serializer in a fixed field order: path, session data, operation. Singleton operations
 * use Serializer.provided, while Write and Subscribe reuse writeAny and subSer from the traits the
 * self-type requires. The sequence serializers for the multi-target messages wrap the single ones
 * with Serializer.collection.
 */
package com.renvaro.controller.remote.serializer

import java.nio.ByteBuffer

import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.utils.serialization.Serializer

/**
 * AddressedV2 messages are written as path, session data, then the operation.
 */
trait AddressedSerializers {
  // path, sessionSer, writeAny and subSer come from these traits, so any class that mixes this in
  // must mix in all four.
  this: BasicIMSerializers with LabelledGenericSerializers with WriteSerializers with SubscribeSerializers =>

  private def addressed[T <: Operation](operationSer: Serializer[T]): Serializer[AddressedV2[T]] = new Serializer[AddressedV2[T]] {
    override def serializeTo(value: AddressedV2[T], byteBuffer: ByteBuffer): Unit = {
      path.serializeTo(value.path, byteBuffer)
      sessionSer.serializeTo(value.sessionData, byteBuffer)
      operationSer.serializeTo(value.operation, byteBuffer)
    }

    // Reads must follow the write order exactly, because each field moves the buffer position
    // forward; swapping two lines would misread every field after them.
    override def deserializeFrom(byteBuffer: ByteBuffer): AddressedV2[T] = {
      val p = path.deserializeFrom(byteBuffer)
      val sessionData = sessionSer.deserializeFrom(byteBuffer)
      AddressedV2(p, sessionData, operationSer.deserializeFrom(byteBuffer))
    }
  }

  implicit val addressedRead: Serializer[AddressedV2[Read.type]] = addressed(Serializer.provided(Read))
  implicit val addressedWrite: Serializer[AddressedV2[Write[_]]] = addressed(writeAny)
  implicit val addressedBrowse: Serializer[AddressedV2[Browse.type]] = addressed(Serializer.provided(Browse))
  implicit val addressedDestroy: Serializer[AddressedV2[Destroy.type]] = addressed(Serializer.provided(Destroy))
  implicit val addressedRestore: Serializer[AddressedV2[RestoreDefault.type]] = addressed(Serializer.provided(RestoreDefault))
  implicit val addressedSubscribe: Serializer[AddressedV2[Subscribe]] = addressed(subSer)
  implicit val addressedUnsubscribe: Serializer[AddressedV2[Unsubscribe.type]] = addressed(Serializer.provided(Unsubscribe))

  // the targets of the *Multiple messages
  implicit val addressedWrites: Serializer[Seq[AddressedV2[Write[_]]]] = Serializer.collection(addressedWrite)
  implicit val addressedSubscribes: Serializer[Seq[AddressedV2[Subscribe]]] = Serializer.collection(addressedSubscribe)
  implicit val addressedUnsubscribes: Serializer[Seq[AddressedV2[Unsubscribe.type]]] = Serializer.collection(addressedUnsubscribe)
}
