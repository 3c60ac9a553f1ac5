/*
 * UInt wraps an Int whose 32 bits are read as an unsigned value, giving unsigned ordering, logical
 * right shifts and conversions. The companion adds the bound constants, a Numeric instance for
 * generic code, and a decimal parser that rejects anything outside 0 to 4294967295.
 */
package com.renvaro.controller.utils.unsigned

final class UInt (val intValue: Int) extends AnyVal with SmallUInt[UInt] {
  // Compares the unsigned values by widening both to Long
  def compare (that: UInt): Int = (this.toInt & 0xffffffffL) compare (that.toInt & 0xffffffffL)

  override def byteValue(): Byte = intValue.toByte
  override def shortValue(): Short = intValue.toShort

  def << (x: Int): UInt = UInt(this.intValue << x)
  /**
   * Both >> and >>> shift logically, so the top bit is not copied, e.g. MaxValue >> 28 gives 15.
   */
  def >> (x: Int): UInt = UInt(this.intValue >>> x)
  def >>> (x: Int): UInt = UInt(this.intValue >>> x)
  def << (x: Long): UInt = UInt(this.intValue << x)
  def >> (x: Long): UInt = UInt(this.intValue >>> x)
  def >>> (x: Long): UInt = UInt(this.intValue >>> x)
}

object UInt {

  def MinValue: UInt = apply(0)
  /**
   * -1 has all 32 bits set, so read unsigned it is 4294967295.
   */
  def MaxValue: UInt = apply(-1)

  implicit object Numeric extends Numeric[UInt] {
    override def plus (x: UInt, y: UInt): UInt = x + y
    override def minus (x: UInt, y: UInt): UInt = x - y
    override def times (x: UInt, y: UInt): UInt = x * y
    /**
     * Negation wraps modulo 2^32, so negate(UInt(1)) equals MaxValue.
     */
    override def negate (x: UInt): UInt = UInt(-x.intValue)

    override def toInt (x: UInt): Int = x.toInt
    override def toLong (x: UInt): Long = x.toLong
    override def toFloat (x: UInt): Float = x.toFloat
    override def toDouble (x: UInt): Double = x.toDouble

    override def compare (x: UInt, y: UInt): Int = x compare y

    override def fromInt (x: Int): UInt = UInt(x)
  }

  /**
   * Splits MaxValue's text into single digits before passing them to pattern.
   */
  val RangePattern: String = pattern(MaxValue.toString.map(_.toString.toInt))

  def apply (value: Int): UInt = new UInt(value)

  def apply (string: String): UInt = {
    //TODO Use regex or something like this to allow stuff like
    //TODO binary (0b01010001010), hex (0xdeadc0de), octal (0o1337) and decimal (420) conversion
    val result = java.lang.Long.parseLong(string, 10)
    // The mask keeps the low 32 bits, so the value survives only within 0 to 4294967295; "-1" and
    // "4294967296" both throw.
    if ((result & 0xffffffffL) != result) throw new NumberFormatException(s"Input $string is not a valid unsigned integer!")
    UInt(result.toInt)
  }

}
