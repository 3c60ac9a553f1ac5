/*
 * Models an unsigned 64-bit integer as a value class around a Long whose bits are read as 0 to
 * 2^64-1. Add, subtract, multiply and bitwise operators reuse signed Long arithmetic, which wraps
 * modulo 2^64 with the same bits. Compare, divide, remainder and conversions need extra steps when
 * the sign bit is set. UInt operands are widened with toULong first.
 */
package com.renvaro.controller.utils.unsigned

/**
  * 8 byte unsigned integer
  *
  *
  * @constructor
  * @param longValue Long
  */
final class ULong(override val longValue: Long) extends AnyVal with Unsigned[ULong , ULong] {

  /**
   * Adding Long.MinValue flips the sign bit, so unsigned order becomes signed order: 2^64-1 maps
   * to Long.MaxValue and 0 to Long.MinValue.
   */
  def compare(that: ULong): Int =
    (this.toLong + Long.MinValue) compare
      (that.toLong + Long.MinValue)

  /**
   * Keeps only the low bits.
   */
  override def byteValue(): Byte = longValue.asInstanceOf[Byte]

  override def shortValue(): Short = longValue.asInstanceOf[Short]

  override def intValue(): Int = longValue.asInstanceOf[Int]

  /**
   * A negative Long means a value of at least 2^63, so it is converted through toBigInt.
   */
  override def floatValue(): Float = if (longValue >= 0L) longValue.toFloat else toBigInt.toFloat

  override def doubleValue(): Double = if (longValue >= 0L) longValue.toDouble else toBigInt.toDouble

  def +(x: UInt): ULong = this + x.toULong

  /**
   * Overflow wraps: MaxValue + 1 gives 0.
   */
  def +(x: ULong): ULong = ULong(longValue + x.longValue)

  def +(x: String): String = this.toString + x

  def -(x: UInt): ULong = this - x.toULong

  def *(x: UInt): ULong = this * x.toULong

  def /(x: UInt): ULong = this / x.toULong

  def %(x: UInt): ULong = this % x.toULong

  def &(x: UInt): ULong = this & x.toULong

  def ^(x: UInt): ULong = this ^ x.toULong

  def |(x: UInt): ULong = this | x.toULong

  def -(x: ULong): ULong = ULong(longValue - x.longValue)

  def *(x: ULong): ULong = ULong(longValue * x.longValue)

  // Long division
  def /(x: ULong): ULong = {
    // A zero divisor throws ArithmeticException from the signed division.
    val numerator = longValue
    val divisor = x.longValue
    ULong(
      if (divisor < 0L) {
        // Answer must be 0 or 1 depending on relative magnitude
        // of divisor and numerator.
        if (numerator < 0L && divisor <= numerator) 1L else 0L
      } else {
        // Divide without the sign bit, then add the quotient
        // of the doubled remainder
        val numeratorOddBit = numerator & 1L
        // Worked example: 2^64-2 divided by 3 halves to 2^63-1, giving quotient
        // 3074457345618258602 and remainder 1. Doubling gives 6148914691236517204 with remainder
        // 2, which adds 0.
        val halfOfNumerator = numerator >>> 1
        val halfOfQuotient = halfOfNumerator / divisor
        val remainderOfHalf = halfOfNumerator % divisor
        val quotient1 = halfOfQuotient << 1
        val remainder = remainderOfHalf << 1 | numeratorOddBit

        // A negative remainder only occurs when the first quotient is 0
        // and the answer is 1.
        if (remainder >= 0L) {
          val quotient2 = remainder / divisor
          quotient1 + quotient2
        } else 1L
      }
    )
  }

  /**
   * A zero divisor throws ArithmeticException.
   */
  def %(x: ULong): ULong = {
    val numerator = longValue
    val divisor = x.longValue
    ULong(
      if (divisor < 0L) {
        // Answer is `numerator` modulo `divisor` if divisor <= numerator
        // and answer is `numerator` otherwise.
        if (numerator < 0L && divisor <= numerator) numerator - divisor else numerator
      } else {
        // Take the remainder without the sign bit and, for a set sign bit,
        // add the remainder of 2^63
        val remainder1 = (numerator & 0x7fffffffffffffffL) % divisor
        if (numerator < 0L) {
          // Computes 2^63 mod divisor without overflow. For divisor 3 this gives 1 + 1 = 2.
          val remainder2 = (Long.MaxValue - divisor) % divisor + 1L
          (remainder1 + remainder2) % divisor
        } else remainder1
      }
    )
  }

  override def toString: String =
    // Values of 2^63 and above print through BigInt, not as negative numbers.
    if (longValue >= 0L) longValue.toString
    else toBigInt.toString

  /**
   * Long.toHexString already prints the bits as unsigned.
   */
  def toHexString: String = longValue.toHexString

  def toOctalString: String = longValue.toOctalString

  def toBinaryString: String = longValue.toBinaryString

  def &(x: ULong): ULong = ULong(longValue & x.longValue)

  def |(x: ULong): ULong = ULong(longValue | x.longValue)

  def ^(x: ULong): ULong = ULong(longValue ^ x.longValue)

  def <<(x: Int): ULong = ULong(longValue << x)

  def <<(x: Long): ULong = ULong(longValue << x)

  /**
   * A logical shift, the same as >>>, so no sign bits are copied in. Long shifts use only the low
   * six bits of the count.
   */
  def >>(x: Int): ULong = ULong(longValue >>> x)

  def >>(x: Long): ULong = ULong(longValue >>> x)

  def >>>(x: Int): ULong = ULong(longValue >>> x)

  def >>>(x: Long): ULong = ULong(longValue >>> x)

  def unary_~ : ULong = ULong(~longValue)

  override def toBigInt: BigInt = bigIntFromULong(longValue)

}

object ULong {
  implicit object Numeric extends Numeric[ULong] {
    override def plus(x: ULong, y: ULong): ULong = x + y
    override def minus(x: ULong, y: ULong): ULong = x - y
    override def times(x: ULong, y: ULong): ULong = x * y
    /**
     * Wraps, so negate(1) is MaxValue.
     */
    override def negate(x: ULong): ULong = ULong(0L) - x
    override def toInt(x: ULong): Int = x.toInt
    override def toLong(x: ULong): Long = x.toLong
    override def toFloat(x: ULong): Float = x.toFloat
    override def toDouble(x: ULong): Double = x.toDouble
    override def compare(x: ULong, y: ULong): Int = x compare y
    /**
     * The Int is sign-extended, so fromInt(-1) is MaxValue.
     */
    override def fromInt(x: Int): ULong = ULong(x)
  }
  
  def MinValue: ULong = ULong(0L)
  def MaxValue: ULong = ULong(~0L)
  /**
   * Built from the decimal digits of 18446744073709551615, each as an Int.
   */
  val RangePattern: String = pattern( MaxValue.toString.map(_.toString.toInt) ) 
  def apply(value: Long): ULong = new ULong(value)
}
