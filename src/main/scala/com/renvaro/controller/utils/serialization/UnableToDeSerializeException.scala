/*
 * Checked IO error for failed deserialization that keeps the cause; its message renders each input
 * byte via toHexAscii and as a character, joined by colons.
 */
package com.renvaro.controller.utils.serialization

import java.io.IOException

import com.renvaro.controller.utils.text.Implicits._

case class UnableToDeSerializeException(data: Array[Byte], reason: Throwable) extends IOException(s"Unable to deserialize data array: [${data.map(b => s"${b.toHexAscii} (${b.toChar})").mkString(":")}].", reason) with SerializeException
