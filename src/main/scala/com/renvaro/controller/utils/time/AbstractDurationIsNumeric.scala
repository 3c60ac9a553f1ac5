/*
 * Lets Joda Durations work with Numeric sums and comparisons, treating every Int and every numeric
 * conversion as milliseconds.
 */
package com.renvaro.controller.utils.time

import org.joda.time.Duration

class AbstractDurationIsNumeric extends Numeric[Duration] {
	def fromInt(x: Int): Duration = Duration.millis(x)
	def minus(x: Duration, y: Duration): Duration = x minus y
	/**
	 * Numeric's zero is fromInt(0), so negate(5 s) gives 0 ms minus 5000 ms, which is -5000 ms.
	 */
	def negate(x: Duration): Duration = zero minus x
	def plus(x: Duration, y: Duration): Duration = x plus y
	def times(x: Duration, y: Duration): Duration = throw new UnsupportedOperationException("Can't multiply durations!")
	def toDouble(x: Duration): Double = x.getMillis.toDouble
	def toFloat(x: Duration): Float = x.getMillis.toFloat
	/**
	 * Narrowing keeps the low 32 bits, so lengths past Int.MaxValue ms (about 24.8 days) wrap.
	 */
	def toInt(x: Duration): Int = x.getMillis.toInt
	def toLong(x: Duration): Long = x.getMillis.toLong
	def compare(x: Duration, y: Duration): Int = x compareTo y
}
