/*
 * Wraps a Short as an unsigned value class. intValue masks it to 0..65535 and comparisons go
 * through that int. The Numeric instance does its arithmetic on the promoted values and truncates
 * the result back to 16 bits.
 */
package com.renvaro.controller.utils.unsigned

/**
 * 2 byte unsigned integer, stored as the bit pattern of a Short.
 */
final class UShort(val underlying: Short) extends AnyVal with SmallUInt[UShort] {
  def compare(that: UShort): Int = this.intValue compare that.intValue

  /**
   * Keeps only the low 8 bits, so 300 yields 44.
   */
  override def byteValue(): Byte = underlying.toByte
  override def shortValue(): Short = underlying
  override def intValue(): Int = underlying & 0xFFFF
}

object UShort {
  def MinValue: UShort = UShort(0: Short)
  /**
   * -1 as a Short is all ones, which intValue reads as 65535.
   */
  def MaxValue: UShort = UShort(-1: Short)

  def apply(value: Short): UShort = new UShort(value)
  def apply(value: Int): UShort = new UShort(value.toShort)
  def unapply(value: UShort): Option[Int] = Some(value.intValue)

  implicit object Numeric extends Numeric[UShort] {
    /**
     * Overflow wraps around: 60000 + 10000 = 70000, which truncates to 4464.
     */
    override def plus(x: UShort, y: UShort): UShort = (x + y).toUShort
    override def minus(x: UShort, y: UShort): UShort = (x - y).toUShort
    override def times(x: UShort, y: UShort): UShort = (x * y).toUShort
    override def negate(x: UShort): UShort = UShort(-x.intValue)
    override def toInt(x: UShort): Int = x.toInt
    override def toLong(x: UShort): Long = x.toLong
    override def toFloat(x: UShort): Float = x.toFloat
    override def toDouble(x: UShort): Double = x.toDouble
    override def compare(x: UShort, y: UShort): Int = x compare y
    override def fromInt(x: Int): UShort = UShort(x)
  }
}
