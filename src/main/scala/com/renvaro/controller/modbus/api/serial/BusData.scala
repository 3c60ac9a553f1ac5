/*
 * Holds a serial bus's connection settings and slave address range, checking the range on
 * construction and listing every slave address in it.
 */
package com.renvaro.controller.modbus.api.serial

import com.renvaro.controller.common.serial.ConnectionSettings
import com.renvaro.controller.modbus.api._
import scala.math.Ordering.Implicits._

/**
	* Represents all the necessary information about a Modbus bus.
	*/
case class BusData(connectionSettings: ConnectionSettings, firstSlave: UnitAddress, lastSlave: UnitAddress) {
	// Comparison uses unsigned values, so 200 exceeds broadcast 0; a failing check throws
	// IllegalArgumentException.
	require(firstSlave > UnitAddress.BroadcastAddress,
		s"First slave address $firstSlave MUST be greater than broadcast address ${UnitAddress.BroadcastAddress}.")
	require(lastSlave > UnitAddress.BroadcastAddress,
		s"Last slave address $lastSlave MUST be greater than broadcast address ${UnitAddress.BroadcastAddress}.")
	// Equal bounds are allowed and yield a single slave.
	require(firstSlave <= lastSlave,
		s"First address $firstSlave MUST be less than or equal to last address $lastSlave.")

	def busId = connectionSettings.serialPortId

	/**
	 * Inclusive range, so first 1 and last 3 give addresses 1, 2 and 3.
	 */
	def slaves: IndexedSeq[UnitAddress] = firstSlave to lastSlave
}
