/*
 * Writes a ReadResponse as its path followed by the value through variableValueSerializerAny from
 * the ShapelessAkkaSerializer self-type; reading restores both in the same order.
 */
package com.renvaro.controller.remote.serializer

import java.nio.ByteBuffer

import com.renvaro.controller.common.informationmodel.messages.ReadResponse
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.serialization.Serializer

/**
 * A ReadResponse is written as its path and the value with its value type in front.
 */
trait ReadResponseSerializers {
  this: ShapelessAkkaSerializer =>

  implicit val anyReadResponse: Serializer[ReadResponse[_]] = new Serializer[ReadResponse[_]] {
    override def serializeTo(value: ReadResponse[_], byteBuffer: ByteBuffer): Unit = {
      path.serializeTo(value.path, byteBuffer)
      // The cast only widens the type parameter so that the Any-typed serializer accepts the
      // value.
      variableValueSerializerAny.serializeTo(value.value.asInstanceOf[VariableValue[Any]], byteBuffer)
    }

    override def deserializeFrom(byteBuffer: ByteBuffer): ReadResponse[_] = {
      val p = path.deserializeFrom(byteBuffer)
      ReadResponse(p, variableValueSerializerAny.deserializeFrom(byteBuffer))
    }
  }
}
