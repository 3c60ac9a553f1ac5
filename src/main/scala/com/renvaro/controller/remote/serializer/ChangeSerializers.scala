/*
 * Serializes Changed[Any] as its path, an optional old state and the new state. Each state is
 * written behind a one-byte tag that tells a VariableValue from a DomainInfo. The companion object
 * holds the tag values, and the trait takes path, variableValueSerializerAny and domInfoser from
 * ShapelessAkkaSerializer.
 */
package com.renvaro.controller.remote.serializer

import java.nio.ByteBuffer

import com.renvaro.controller.common.informationmodel.messages.{Changed, DomainInfo}
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.serialization.Serializer

/**
 * Tag bytes of the states a Changed carries: a variable value or, for a domain, its DomainInfo.
 */
object ChangeSerializers {
  private val VariableValueId: Byte = 0
  private val DomainInfoId: Byte = 1
}

trait ChangeSerializers {
  this: ShapelessAkkaSerializer =>
  import ChangeSerializers._

  private val stateSer: Serializer[Any] = new Serializer[Any] {
    // Only the two state kinds are matched; any other value raises a MatchError while writing.
    override def serializeTo(value: Any, byteBuffer: ByteBuffer): Unit = value match {
      case vv: VariableValue[_] =>
        byteBuffer.put(VariableValueId)
        variableValueSerializerAny.serializeTo(vv.asInstanceOf[VariableValue[Any]], byteBuffer)
      case di: DomainInfo =>
        byteBuffer.put(DomainInfoId)
        domInfoser.serializeTo(di, byteBuffer)
    }

    // The tag byte is read first; an unknown tag ends in BadObjectIdException instead of a guess.
    override def deserializeFrom(byteBuffer: ByteBuffer): Any = byteBuffer.get() match {
      case VariableValueId => variableValueSerializerAny.deserializeFrom(byteBuffer)
      case DomainInfoId => domInfoser.deserializeFrom(byteBuffer)
      case other => throw new BadObjectIdException(s"Unexpected changed state id: $other")
    }
  }

  implicit val anyChange: Serializer[Changed[Any]] = new Serializer[Changed[Any]] {
    override def serializeTo(value: Changed[Any], byteBuffer: ByteBuffer): Unit = {
      path.serializeTo(value.path, byteBuffer)
      // The old state goes through Serializer.option, so it may be absent, while the new state is
      // always written.
      Serializer.option(stateSer).serializeTo(value.oldState, byteBuffer)
      stateSer.serializeTo(value.newState, byteBuffer)
    }

    override def deserializeFrom(byteBuffer: ByteBuffer): Changed[Any] = {
      val p = path.deserializeFrom(byteBuffer)
      val oldState = Serializer.option(stateSer).deserializeFrom(byteBuffer)
      Changed(p, oldState, stateSer.deserializeFrom(byteBuffer))
    }
  }
}
