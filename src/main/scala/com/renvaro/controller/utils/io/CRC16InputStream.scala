package com.renvaro.controller.utils.io

import java.io.InputStream

class CRC16InputStream(inputStream: InputStream) extends InputStream {
  /** Do not access directly! */
  private[this] val crc = new CRC16

  /** Reads a byte and updates the checksum, see
    * [[java.io.FilterInputStream#read()]], [[java.io.DataInputStream#read()]] for
    * general semantics.
    *
    * This sets the low byte of the result to the value read and
    * zero's the high byte.
    *
    * @return Byte read zeroextended to int on success, -1 if the end of the stream is reached.
    */
  def read(): Int = {
    val byteAsPositiveInt = inputStream.read()
    // -1 marks end of stream and must never enter the checksum.
    if (byteAsPositiveInt != -1) {
      crc update byteAsPositiveInt
    }
    byteAsPositiveInt
  }

  /** Reads max `len` bytes into `bytes` buffer starting at `off`.
    *
    * Effective update is only done with the bytes read. This necessarily depends
    * on the underlying stream.
    *
    * @param bytes The buffer to copy the read bytes in
    * @param off The offset into the buffer
    * @param len The maximum number of bytes to read
    * @return The number of bytes read (-1 on end of stream)
    */
  override def read(bytes: Array[Byte], off: Int, len: Int): Int = {
    val count = inputStream.read(bytes, off, len)
    // Only the `count` bytes actually filled are added, not `len`. A count of 0 or -1 leaves the
    // checksum untouched.
    if (count > 0) {
      crc update (bytes, off, count)
    }
    count
  }

  /** See [[java.io.InputStream#available]] */
  override def available(): Int = inputStream.available()

  /** Closes the underlying inputstream. */
  override def close(): Unit = inputStream close()

  /** @return The calculated checksum, see [[com.renvaro.controller.utils.io.CRC16#getIntValue]].
    */
  def checksum: Int = crc.getIntValue

  /** Resets the checksum to it's initial state. */
  def resetCRC(): Unit = crc reset()

  /** Reads the expected checksum from the stream and compares it to the
    * current internal state.
    * @return [[ChecksumResult]] encoding the result.
    * @throws java.io.IOException If reading from the underlying inputstream fails
    */
  def readAndVerifyChecksum(): ChecksumResult = {
    // The checksum trails the data low byte first, matching CRC16OutputStream.writeChecksum. It is
    // read from the raw stream so these bytes do not enter the CRC. At end of stream, -1.toByte
    // gives 0xFF, so truncation shows as a checksum result rather than an exception.
    val crcLow = inputStream.read().toByte
    val crcHigh = inputStream.read().toByte
    // High byte goes first here, the reverse of read order.
    crc check(crcHigh, crcLow)
  }
}
