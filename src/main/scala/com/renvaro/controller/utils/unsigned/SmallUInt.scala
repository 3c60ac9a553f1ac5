package com.renvaro.controller.utils.unsigned

trait SmallUInt[U <: Unsigned[U, UInt]] extends Unsigned[U, UInt] {
    /**
     * Masks so the 32 bits read as unsigned, e.g. intValue -1 gives 4294967295.
     */
    override def longValue: Long = intValue & 0xFFFFFFFFL

    override def floatValue: Float = longValue.toFloat
    override def doubleValue: Double = longValue.toDouble

    /**
     * Long overloads widen to the unsigned long first, so they never wrap at 32 bits. Int
     * overloads wrap.
     */
    override def +(x: Long): Long = toULong() + x
    def +(x: Int): Int =
        UInt(intValue + x)
    override def +(x: String): String = this.toString + x

    override def -(x: Long): Long = toULong() - x
    def -(x: Int): Int =
        UInt(intValue - x)

    override def *(x: Long): Long = toULong() * x
    def *(x: Int): Int =
        UInt(intValue * x)

    override def /(x: Long): Long = toULong() / x
    def /(x: Int): Int =
        // Divides the long values so both operands count as unsigned rather than signed.
        UInt((longValue / UInt(x).longValue).toInt)

    override def %(x: Long): Long = toULong() % x
    def %(x: Int): Int =
        UInt((longValue % UInt(x).longValue).toInt)

    override def &(x: Long): Long = toULong() & x
    def &(x: Int): Int =
        UInt(intValue & x)

    override def |(x: Long): Long = toULong() | x
    def |(x: Int): Int =
        UInt(intValue | x)

    override def ^(x: Long): Long = toULong() ^ x
    def ^(x: Int): Int =
        UInt(intValue ^ x)

    override def <(x: Long): Boolean = toULong() < x
    override def >(x: Long): Boolean = toULong() > x
    override def <=(x: Long): Boolean = toULong() <= x
    override def >=(x: Long): Boolean = toULong() >= x

    def unary_~ : Int =
        UInt(~this.intValue)

    /**
     * Prints the unsigned value, so -1 shows as 4294967295.
     */
    override def toString: String = longValue.toString
    override def toHexString: String = longValue.toHexString
    override def toOctalString: String = longValue.toOctalString
    override def toBinaryString: String = longValue.toBinaryString
}
