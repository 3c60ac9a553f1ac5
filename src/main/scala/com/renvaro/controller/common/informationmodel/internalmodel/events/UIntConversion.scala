/*
 * Converts raw unsigned 32-bit values into signed bytes, shorts and ints, an unsigned short,
 * durations and a float; the signed conversions treat the top bit of the target width as a sign
 * flag.
 */
package com.renvaro.controller.common.informationmodel.internalmodel.events
import com.renvaro.controller.utils.unsigned.UShort

object UIntConversion {

  import org.joda.time.Duration
  import com.renvaro.controller.utils.unsigned.UInt

  /**
   * The result is sign and magnitude, not two's complement, and bits above the width are dropped:
   * for 0x85 at 8 bits the sign bit is set and the magnitude is 5, giving -5.
   */
  private def convert(a: UInt, bit: Int): Long = {
    val aLong = a.toLong;
    val signVal = math.pow(2, bit - 1).toLong;
    // 1 if the sign bit is clear, -1 if it is set
    val sign = 1 - 2 * ((aLong & signVal) >> (bit - 1));
    val value = aLong & (signVal - 1);
    sign * value;
  }

  def identity(a: UInt): UInt = a

  def uintToByte(a: UInt): Byte = convert(a, 8).toByte

  def uintToShort(a: UInt): Short = convert(a, 16).toShort

  def uintToUShort(a: UInt): UShort = a.toUShort

  def uintToInt(a: UInt): Int = convert(a, 32).toInt

  def uintMillisToDuration(a: UInt): Duration = Duration.millis(a.toLong)

  def uintSecsToDuration(a: UInt): Duration = Duration.standardSeconds(a.toLong)

  /**
   * Reinterprets the 32 bits as an IEEE 754 pattern rather than converting the number.
   */
  def uintToFloat(a: UInt): Float = java.lang.Float.intBitsToFloat(a.toInt)

}
