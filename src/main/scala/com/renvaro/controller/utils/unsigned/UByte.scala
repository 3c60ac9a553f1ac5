/*
 * Wraps a Byte as an unsigned value class. intValue masks it to 0..255 and comparisons go through
 * that int. The Numeric instance does its arithmetic on the promoted values and truncates the
 * result back to 8 bits.
 */
package com.renvaro.controller.utils.unsigned

/**
 * 1 byte unsigned integer, stored as the bit pattern of a Byte.
 */
final class UByte(val underlying: Byte) extends AnyVal with SmallUInt[UByte] {
  def compare(that: UByte): Int = this.intValue compare that.intValue

  override def byteValue(): Byte = underlying
  override def shortValue(): Short = intValue.toShort
  override def intValue(): Int = underlying & 0xFF
}

object UByte {
  def MinValue: UByte = UByte(0: Byte)
  /**
   * -1 as a byte is all ones, which intValue reads as 255.
   */
  def MaxValue: UByte = UByte(-1: Byte)

  def apply(value: Byte): UByte = new UByte(value)
  def apply(value: Int): UByte = new UByte(value.toByte)
  def unapply(value: UByte): Option[Int] = Some(value.intValue)

  implicit object Numeric extends Numeric[UByte] {
    /**
     * Overflow wraps around: 200 + 100 = 300, which truncates to 44.
     */
    override def plus(x: UByte, y: UByte): UByte = (x + y).toUByte
    override def minus(x: UByte, y: UByte): UByte = (x - y).toUByte
    override def times(x: UByte, y: UByte): UByte = (x * y).toUByte
    /**
     * negate of 1 gives -1, which is stored as 255.
     */
    override def negate(x: UByte): UByte = UByte(-x.intValue)
    override def toInt(x: UByte): Int = x.toInt
    override def toLong(x: UByte): Long = x.toLong
    override def toFloat(x: UByte): Float = x.toFloat
    override def toDouble(x: UByte): Double = x.toDouble
    override def compare(x: UByte, y: UByte): Int = x compare y
    override def fromInt(x: Int): UByte = UByte(x)
  }
}
