/*
 * Provides binary serializers for subscription messages: a hand-written one for
 * SubscriptionProperties, built from the filter and topic serializers that the self-type requires,
 * and a generically derived one for Subscribe.
 */
package com.renvaro.controller.remote.serializer

import java.nio.ByteBuffer

import com.renvaro.controller.common.informationmodel.messages.{Subscribe, SubscriptionProperties}
import com.renvaro.controller.utils.serialization.Serializer

trait SubscribeSerializers {
  self: FilterSerializers
    with LabelledGenericSerializers =>

  private implicit val subPropSer: Serializer[SubscriptionProperties] = new Serializer[SubscriptionProperties] {
    // Writes the flag, then the filter, then the topic, back to back with no tags or lengths, so
    // deserializeFrom must read them in exactly this order.
    override def serializeTo(value: SubscriptionProperties, byteBuffer: ByteBuffer): Unit = value match {
      case SubscriptionProperties(includeOwnChanges, filter, topic) =>
        Serializer.boolean.serializeTo(includeOwnChanges,byteBuffer)
        filterSerializer.serializeTo(filter,byteBuffer)
        topicSer.serializeTo(topic,byteBuffer)
    }

    // Any change to the field order in serializeTo must be mirrored here.
    override def deserializeFrom(byteBuffer: ByteBuffer): SubscriptionProperties = {
      val includeOwnChanges: Boolean = Serializer.boolean.deserializeFrom(byteBuffer)
      val filter = filterSerializer.deserializeFrom(byteBuffer)
      val topic = topicSer.deserializeFrom(byteBuffer)
      SubscriptionProperties(includeOwnChanges,filter,topic)
    }
  }

  // Labelled generic representation and its serializer are resolved implicitly
  implicit val subSer: Serializer[Subscribe] = Serializer.Generic.generic
}
