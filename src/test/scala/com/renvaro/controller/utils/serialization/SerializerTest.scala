/*
 * Round-trips a sealed message hierarchy through the generically derived Serializer, writing each
 * message into one ByteBuffer and reading them back in the same order.
 */
package com.renvaro.controller.utils.serialization

import java.nio.ByteBuffer

import com.renvaro.controller.utils.unsigned.{UInt, ULong, UShort}
import org.junit.Assert._
import org.junit.Test

object SerializerTest {
  sealed trait Message
  final case class Reading(register: UShort, counter: ULong, label: Option[String], samples: Map[String, UInt]) extends Message
  case object Reset extends Message
}

class SerializerTest {
  import SerializerTest._
  import Serializer.Generic._

  @Test def genericRoundTripKeepsEveryField(): Unit = {
    val serializer = Serializer[Message]
    // Maximum unsigned values exercise the full width of each field.
    val messages = Seq[Message](Reading(UShort.MaxValue, ULong.MaxValue, Some("pH"), Map("a" -> UInt.MaxValue)), Reset)
    val buffer = ByteBuffer.allocate(256)
    messages.foreach(serializer.serializeTo(_, buffer))
    buffer.flip()
    assertEquals(messages, messages.map(_ => serializer.deserializeFrom(buffer)))
    // Every written byte must be consumed, so reading takes exactly as many bytes as writing
    // produced.
    assertFalse(buffer.hasRemaining)
  }
}
