package com.renvaro.controller.utils.unsigned

/**
 * Common interface of the unsigned integer value classes.
 *
 * @tparam U the unsigned type itself
 * @tparam P the unsigned type that arithmetic on U promotes to (UInt for the small ones)
 */
trait Unsigned[U <: Unsigned[U, P], P] extends Any with Ordered[U] {
  def byteValue(): Byte
  def shortValue(): Short
  def intValue(): Int
  def longValue(): Long
  def floatValue(): Float
  def doubleValue(): Double

  def toByte: Byte = byteValue()
  def toShort: Short = shortValue()
  def toInt: Int = intValue()
  def toLong: Long = longValue()
  def toFloat: Float = floatValue()
  def toDouble: Double = doubleValue()

  def toUByte: UByte = UByte(byteValue())
  def toUShort: UShort = UShort(shortValue())
  def toUInt: UInt = UInt(intValue())
  def toULong(): ULong = ULong(longValue())

  def toBigInt: BigInt
  def toHexString: String
  def toOctalString: String
  def toBinaryString: String
}
