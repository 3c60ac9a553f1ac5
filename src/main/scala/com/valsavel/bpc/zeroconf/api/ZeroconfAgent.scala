/*
 * A contract for advertising ServiceInfo values and withdrawing them one at a time or all
 * together.
 */
package com.valsavel.bpc.zeroconf.api

trait ZeroconfAgent {

	def register(serviceInfo: ServiceInfo)
	def unregister(serviceInfo: ServiceInfo)
	def unregisterAll()
}
