/*
 * Gives small unsigned types shared 32-bit behaviour by reading the stored Int as unsigned through
 * a masked Long. Conversions, comparisons and string forms all go through that Long. Long-operand
 * arithmetic promotes to ULong, while UInt-operand arithmetic stays in 32 bits and wraps.
 */
package com.renvaro.controller.utils.unsigned

trait SmallUInt[U <: Unsigned[U, UInt]] extends Any with Unsigned[U, UInt] {
    /**
     * The mask drops sign extension, so an Int of -1 becomes 4294967295L rather than -1L.
     */
    override def longValue(): Long = intValue & 0xFFFFFFFFL

    override def floatValue(): Float = longValue.toFloat
    override def doubleValue(): Double = longValue.toDouble

    override def toBigInt: BigInt = BigInt(longValue)

    /**
     * Long overloads (which Int arguments widen to) go through the unsigned long, so they never
     * wrap at 32 bits. UInt overloads wrap.
     */
    def +(x: Long): ULong = toULong() + ULong(x)
    def +(x: UInt): UInt = UInt(intValue + x.intValue)
    def +(x: String): String = this.toString + x

    def -(x: Long): ULong = toULong() - ULong(x)
    def -(x: UInt): UInt = UInt(intValue - x.intValue)

    def *(x: Long): ULong = toULong() * ULong(x)
    def *(x: UInt): UInt = UInt(intValue * x.intValue)

    def /(x: Long): ULong = toULong() / ULong(x)
    /**
     * Division and remainder go through the Long values so operands above 2^31 are not read as
     * negative; 4294967295 / 2 gives 2147483647.
     */
    def /(x: UInt): UInt = UInt((longValue / x.longValue).toInt)

    def %(x: Long): ULong = toULong() % ULong(x)
    def %(x: UInt): UInt = UInt((longValue % x.longValue).toInt)

    def &(x: Long): ULong = toULong() & ULong(x)
    def &(x: UInt): UInt = UInt(intValue & x.intValue)

    def |(x: Long): ULong = toULong() | ULong(x)
    def |(x: UInt): UInt = UInt(intValue | x.intValue)

    def ^(x: Long): ULong = toULong() ^ ULong(x)
    def ^(x: UInt): UInt = UInt(intValue ^ x.intValue)

    def <(x: Long): Boolean = longValue < x
    def >(x: Long): Boolean = longValue > x
    def <=(x: Long): Boolean = longValue <= x
    def >=(x: Long): Boolean = longValue >= x

    /**
     * Flips all 32 bits, so ~0 gives 4294967295.
     */
    def unary_~ : UInt = UInt(~this.intValue)

    override def toString: String = longValue.toString
    override def toHexString: String = longValue.toHexString
    override def toOctalString: String = longValue.toOctalString
    override def toBinaryString: String = longValue.toBinaryString
}
