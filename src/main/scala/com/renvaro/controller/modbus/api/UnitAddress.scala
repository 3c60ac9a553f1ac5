package com.renvaro.controller.modbus.api

import com.renvaro.controller.utils.unsigned._

/**
	* Represents the address of a device on a Modbus rtu bus.
	*/
class UnitAddress private (private val underlying: Byte) extends AnyVal {
	def byteValue: Byte = underlying
	/**
	 * Masks to the unsigned value, so byte -56 (0xC8) gives 200.
	 */
	def shortValue: Short = (underlying & 0xFF).toShort
	def uByteValue: UByte = underlying.toUByte

	/**
	 * With get, this makes unapply a name-based extractor that always matches and binds the
	 * unsigned address.
	 */
	def isEmpty: Boolean = false
	def get: Short = shortValue

	// Iterates over the unsigned address values so that addresses above 127 are included.
	def to(lastAddress: UnitAddress): IndexedSeq[UnitAddress] =
		(shortValue.toInt to lastAddress.shortValue.toInt) map { intValue => UnitAddress(intValue.toUByte) }

	override def toString(): String = shortValue.toString
}

/**
	* Companion object for the UnitAddress class.
	*/
object UnitAddress {
	def apply(unitAddress: UByte): UnitAddress = new UnitAddress(unitAddress.toByte)
	def unapply(unitAddress: UnitAddress): UnitAddress = unitAddress

	/**
	 * Orders by unsigned value, so 200 sorts after 5.
	 */
	implicit val UnitAddressOrdering: Ordering[UnitAddress] = Ordering.by( (address: UnitAddress) => address.shortValue )

	val BroadcastAddress: UnitAddress = UnitAddress(0.toUByte)
}
