/*
 * Gives an element declaration a placeholder Buffer type and makes its deserialization hooks throw
 * UnsupportedOperationException, so implementations only need to serialize T.
 */
package com.renvaro.controller.utils.xml

/**
 * Xml serialization.
 */
trait XmlSerializationOnly[T] extends ElementDeclaration[T]{
  class Buffer

  def newBuffer() = new Buffer

  protected[this] final def deSerializationNotSupported[A](buf: Buffer, t: A): Unit = deserializationNotSupported()

  protected[this] final def deserializationNotSupported(): Nothing = throw new UnsupportedOperationException("Export deserialization is not supported!")

  def makeValueFromBuffer(buffer: Buffer): T = deserializationNotSupported()
}
