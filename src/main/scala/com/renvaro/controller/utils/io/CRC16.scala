/*
 * Computes a 16-bit checksum one byte at a time from two lookup tables, keeping the running value
 * as separate high and low bytes. Every update overload ends in the single-byte update, so bytes
 * must be fed in message order. Call reset before reusing an instance for another message. check
 * compares an expected high/low pair with the running value and returns Ok, or an Error carrying
 * both values as unsigned 16-bit ints.
 */
package com.renvaro.controller.utils.io

import java.util.zip.Checksum

/**
  * A 16 bit CRC checksum implementation based on lookup tables.
  */
object CRC16 {
  private[io] val StartCrc = 65535

  // @formatter:off
  private[io] val highOrderByteTable = Array[Byte](0, -63, -127, 64, 1, -64, -128, 65, 1, -64, -128, 65, 0, -63, -127, 64, 1, -64, -128, 65, 0, -63, -127, 64, 0, -63, -127, 64, 1, -64, -128, 65, 1, -64, -128, 65, 0, -63, -127, 64, 0, -63, -127, 64, 1, -64, -128, 65, 0, -63, -127, 64, 1, -64, -128, 65, 1, -64, -128, 65, 0, -63, -127, 64, 1, -64, -128, 65, 0, -63, -127, 64, 0, -63, -127, 64, 1, -64, -128, 65, 0, -63, -127, 64, 1, -64, -128, 65, 1, -64, -128, 65, 0, -63, -127, 64, 0, -63, -127, 64, 1, -64, -128, 65, 1, -64, -128, 65, 0, -63, -127, 64, 1, -64, -128, 65, 0, -63, -127, 64, 0, -63, -127, 64, 1, -64, -128, 65, 1, -64, -128, 65, 0, -63, -127, 64, 0, -63, -127, 64, 1, -64, -128, 65, 0, -63, -127, 64, 1, -64, -128, 65, 1, -64, -128, 65, 0, -63, -127, 64, 0, -63, -127, 64, 1, -64, -128, 65, 1, -64, -128, 65, 0, -63, -127, 64, 1, -64, -128, 65, 0, -63, -127, 64, 0, -63, -127, 64, 1, -64, -128, 65, 0, -63, -127, 64, 1, -64, -128, 65, 1, -64, -128, 65, 0, -63, -127, 64, 1, -64, -128, 65, 0, -63, -127, 64, 0, -63, -127, 64, 1, -64, -128, 65, 1, -64, -128, 65, 0, -63, -127, 64, 0, -63, -127, 64, 1, -64, -128, 65, 0, -63, -127, 64, 1, -64, -128, 65, 1, -64, -128, 65, 0, -63, -127, 64)
  private[io] val lowOrderByteTable = Array[Byte](0, -64, -63, 1, -61, 3, 2, -62, -58, 6, 7, -57, 5, -59, -60, 4, -52, 12, 13, -51, 15, -49, -50, 14, 10, -54, -53, 11, -55, 9, 8, -56, -40, 24, 25, -39, 27, -37, -38, 26, 30, -34, -33, 31, -35, 29, 28, -36, 20, -44, -43, 21, -41, 23, 22, -42, -46, 18, 19, -45, 17, -47, -48, 16, -16, 48, 49, -15, 51, -13, -14, 50, 54, -10, -9, 55, -11, 53, 52, -12, 60, -4, -3, 61, -1, 63, 62, -2, -6, 58, 59, -5, 57, -7, -8, 56, 40, -24, -23, 41, -21, 43, 42, -22, -18, 46, 47, -17, 45, -19, -20, 44, -28, 36, 37, -27, 39, -25, -26, 38, 34, -30, -29, 35, -31, 33, 32, -32, -96, 96, 97, -95, 99, -93, -94, 98, 102, -90, -89, 103, -91, 101, 100, -92, 108, -84, -83, 109, -81, 111, 110, -82, -86, 106, 107, -85, 105, -87, -88, 104, 120, -72, -71, 121, -69, 123, 122, -70, -66, 126, 127, -65, 125, -67, -68, 124, -76, 116, 117, -75, 119, -73, -74, 118, 114, -78, -77, 115, -79, 113, 112, -80, 80, -112, -111, 81, -109, 83, 82, -110, -106, 86, 87, -105, 85, -107, -108, 84, -100, 92, 93, -99, 95, -97, -98, 94, 90, -102, -101, 91, -103, 89, 88, -104, -120, 72, 73, -119, 75, -117, -118, 74, 78, -114, -113, 79, -115, 77, 76, -116, 68, -124, -123, 69, -121, 71, 70, -122, -126, 66, 67, -125, 65, -127, -128, 64)
  // @formatter:on
}

final class CRC16 extends Checksum {
  /**
   * Both halves start at -1 (0xFF), so a fresh instance reports 0xFFFF before any byte is fed.
   */
  private[this] var _highCrc: Byte = -1
  private[this] var _lowCrc: Byte = -1

  def highCrc = _highCrc

  def lowCrc = _lowCrc

  def update(value: Byte): Unit = {
    // Byte is signed, so the mask keeps the index in 0 to 255; e.g. low -1 (0xFF) XOR 0x01 gives
    // 0xFE, index 254.
    val lookupIndex: Int = (lowCrc ^ value) & 0xFF
    // The new low byte mixes the old high byte with highOrderByteTable, while the new high byte
    // comes from lowOrderByteTable alone.
    _lowCrc = (_highCrc ^ CRC16.highOrderByteTable(lookupIndex)).asInstanceOf[Byte]
    _highCrc = CRC16.lowOrderByteTable(lookupIndex)
  }

  /**
   * Bytes from off to off + nBytes - 1 are fed in order; an nBytes of zero leaves the value
   * unchanged.
   */
  def update(buf: Array[Byte], off: Int, nBytes: Int): Unit = {
    val endIndex = off + nBytes
    for (index <- off until endIndex) {
      update(buf(index))
    }
  }

  def update(value: Int): Unit = {
    // Only the lowest 8 bits count, e.g. 0x1FF is fed as -1.
    update(value.asInstanceOf[Byte])
  }

  def reset(): Unit = {
    _highCrc = -1
    _lowCrc = -1
  }

  def check(highCrc: Byte, lowCrc: Byte): ChecksumResult = {
    if ((lowCrc == this.lowCrc) && (highCrc == this.highCrc)) {
      ChecksumResult.Ok
    }
    else {
      // The expected value is built the same way as getIntValue, e.g. high 0x12 and low -1 give
      // 0x12FF.
      ChecksumResult.Error(getIntValue,  (highCrc << 8) & 0xFF00 | lowCrc & 0x00FF)
    }
  }

  /**
   * The masks strip sign extension: high -1 shifts to 0xFFFFFF00 and masks to 0xFF00, and low -1
   * masks to 0xFF, giving 0xFFFF.
   */
  def getIntValue: Int = {
    (highCrc << 8) & 0xFF00 | lowCrc & 0x00FF
  }

  def getValue(): Long = {
    // The result is always between 0 and 65535, so widening it to Long keeps it non-negative.
    getIntValue.asInstanceOf[Long]
  }
}
