package com.renvaro.controller.utils.io

import java.io.OutputStream

/** Decorates a [[java.io.OutputStream]] to calculate the CRC16 for all written
  * bytes.
  *
  * @param underlying The underlying output stream to decorate.
  */
class CRC16OutputStream(val underlying: OutputStream) extends OutputStream {
  /** Do not access directly! */
  private[this] val crc = new CRC16

  /** Writes `b` to the underlying stream and adds it to the checksum.
    *
    * @param b The byte to add
    * @see [[java.io.FilterOutputStream#write(b: Int)]]
    *     [[java.io.DataOutputStream#write(b: Int)]] for general semantics.
    */
  override def write(b: Int): Unit = {
    // The CRC is updated before writing, so a failing write still leaves the byte counted.
    crc update b
    underlying write b
  }

  /** Updates the CRC calculation with a portion of the written buffer.
    *
    * @param bytes The buffer
    * @param off The start index
    * @param len The number of bytes to write
    *
    * @see [[java.io.FilterOutputStream#write(bytes: Array\[Byte\], off: Int, len: Int)]]
    *      [[java.io.DataOutputStream#write(bytes: Array\[Byte\], off: Int, len: Int)]] for
    *      general semantics.
    */
  override def write(bytes: Array[Byte], off: Int, len: Int): Unit = {
    // All `len` bytes are counted, because a write either takes the whole range or throws.
    crc update (bytes, off, len)
    underlying write(bytes, off, len)
  }

  /** Flushes the underlying output stream.
    *
    * @see [[java.io.OutputStream#flush()]]
    */
  override def flush(): Unit = underlying flush()

  /** Closes the underlying output stream.
    *
    * @see [[java.io.OutputStream#close()]]
    */
  override def close(): Unit = underlying close()

  /** Provides access to the CRC16 information.
    *
    * @return The CRC
    * @see [[com.renvaro.controller.utils.io.CRC16#getIntValue]]
    */
  def checksum: Int = crc.getIntValue

  /** Resets the CRC calculation. */
  def resetCRC(): Unit = { crc reset() }

  /** Writes the checksum to the underlying output stream.
    *
    * @see [[com.renvaro.controller.utils.io.CRC16#lowCrc]]
    * @see [[com.renvaro.controller.utils.io.CRC16#highCrc]]
    */
  def writeChecksum(): Unit = {
    // Low byte, then high byte, written to `underlying` so the checksum bytes are not added to the
    // CRC. Readers must read them back in this order.
    underlying write(crc.lowCrc)
    underlying write(crc.highCrc)
  }
}
