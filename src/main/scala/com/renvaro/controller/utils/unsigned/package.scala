/*
 * Supplies helpers and implicit conversions for the unsigned types UByte, UShort, UInt and ULong.
 * It reads a Long's 64 bits as an unsigned BigInt and builds a regex matching decimals up to a
 * given bound. It widens implicitly between the unsigned types and adds toUByte, toUShort, toUInt
 * and toULong to signed numbers, floating-point numbers, BigInt and String. Narrowing keeps the
 * low bits of the source value, and strings are first parsed as a wider signed type.
 */
package com.renvaro.controller.utils

import scala.language.implicitConversions

package object unsigned {
  /**
   * The BigInt value of the 64 bits of l read as an unsigned number.
   */
  def bigIntFromULong(l: Long): BigInt = if (l >= 0L) BigInt(l) else BigInt(l) + (BigInt(1) << 64)

  /**
   * A regular expression (non-capturing group) that matches the decimal numbers from 0 up to the
   * number whose decimal digits are given, without leading zeros. For the digits of 255:
   * (?:0|[1-9]\d{0,1}|[1-1]\d{2}|2[0-4]\d|25[0-4]|255).
   */
  def pattern(digits: Seq[Int]): String = {
    val n = digits.size
    def anyDigits(k: Int): String = if (k == 0) "" else if (k == 1) "\\d" else s"\\d{$k}"
    // Matches every number with 1 to n-1 digits and no leading zero; for n = 3 that is
    // [1-9]\d{0,1}.
    val shorter = if (n >= 2) Seq(s"[1-9]\\d{0,${n - 2}}") else Nil
    val sameLength = for {
      i <- 0 until n
      lowest = if (i == 0) 1 else 0
      // Each branch copies the first i bound digits, puts a smaller digit at position i and allows
      // any digits after it. A position is skipped when no smaller digit is allowed, for example
      // when the leading digit is 1.
      if digits(i) > lowest
    } yield digits.take(i).mkString + s"[$lowest-${digits(i) - 1}]" + anyDigits(n - i - 1)
    ("0" +: (shorter ++ sameLength :+ digits.mkString)).distinct.mkString("(?:", "|", ")")
  }

  // Widening conversions between the unsigned types
  implicit def ubyte2ushort(x: UByte): UShort = UShort(x.intValue.toShort)
  implicit def ubyte2uint(x: UByte): UInt = UInt(x.intValue)
  implicit def ubyte2ulong(x: UByte): ULong = ULong(x.longValue)
  implicit def ushort2uint(x: UShort): UInt = UInt(x.intValue)
  implicit def ushort2ulong(x: UShort): ULong = ULong(x.longValue)
  implicit def uint2ulong(x: UInt): ULong = ULong(x.longValue)

  implicit final class FloatOps(val x: Float) extends AnyVal {
    @inline def toUByte:  UByte  = UByte (x.toByte)
    @inline def toUShort: UShort = UShort(x.toShort)
    /**
     * Going through Long keeps the low 32 bits of values from 2^31 to 2^32-1, so 3.0E9 keeps its
     * bit pattern instead of saturating at Int.MaxValue.
     */
    @inline def toUInt:   UInt   = UInt  (x.toLong.toInt)
    @inline def toULong:  ULong  = (x: Double).toULong
  }
  implicit final class DoubleOps(val x: Double) extends AnyVal {
    @inline def toUByte:  UByte  = UByte (x.toByte)
    @inline def toUShort: UShort = UShort(x.toShort)
    @inline def toUInt:   UInt   = UInt  (x.toLong.toInt)
    @inline def toULong:  ULong  =
      // Values from 2^63 up do not fit a Long. Adding Long.MinValue to the remainder sets the top
      // bit, so 2^63 + 2048 becomes the bits 0x8000000000000800.
      if (x >= 9.223372036854775808E18) ULong((x - 9.223372036854775808E18).toLong + Long.MinValue)
      else ULong (x.toLong)
  }
  implicit final class SignedByteOps(val x: Byte) extends AnyVal {
    @inline def toUByte:  UByte  = UByte (x)
    @inline def toUShort: UShort = UShort(x)
    @inline def toUInt:   UInt   = UInt  (x)
    @inline def toULong:  ULong  = ULong (x)
  }
  implicit final class SignedShortOps(val x: Short) extends AnyVal {
    @inline def toUByte:  UByte  = UByte ( (x & 0xFF).toByte)
    @inline def toUShort: UShort = UShort(x)
    @inline def toUInt:   UInt   = UInt  (x)
    @inline def toULong:  ULong  = ULong (x)
  }
  implicit final class SignedIntOps(val x: Int) extends AnyVal {
    @inline def toUByte:  UByte  = UByte ( (x & 0xFF).toByte)
    @inline def toUShort: UShort = UShort( (x & 0xFFFF).toShort)
    @inline def toUInt:   UInt   = UInt  (x)
    @inline def toULong:  ULong  = ULong (x)
  }
  implicit final class SignedLongOps(val x: Long) extends AnyVal {
    @inline def toUByte:  UByte  = UByte ( (x & 0xFF).toByte)
    @inline def toUShort: UShort = UShort( (x & 0xFFFF).toShort)
    @inline def toUInt:   UInt   = UInt  ( (x & 0xFFFFFFFFL).toInt)
    @inline def toULong:  ULong  = ULong (x)
  }
  implicit final class BigIntOps(val x: BigInt) extends AnyVal {
    @inline def toUByte:  UByte  = UByte ( (x & 0xFFL).toByte)
    @inline def toUShort: UShort = UShort( (x & 0xFFFFL).toShort)
    @inline def toUInt:   UInt   = UInt  ( (x & 0xFFFFFFFFL).toInt)
    @inline def toULong:  ULong  = ULong (x.toLong)
  }

  implicit class UnsignedStringEnrichment(private val underlying: String) extends AnyVal {
    /**
     * Parsing as the next wider signed type accepts "255". The result is then masked to 8 bits, so
     * "256" becomes 0.
     */
    def toUByte : UByte  = underlying.toShort.toUByte
    def toUShort: UShort = underlying.toInt.toUShort
    def toUInt  : UInt   = underlying.toLong.toUInt
    /**
     * BigInt accepts values up to 2^64-1, and toLong keeps their low 64 bits.
     */
    def toULong : ULong  = BigInt(underlying).toULong
  }
}
