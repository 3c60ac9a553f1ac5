/*
 * Mixing this in makes announcing a network service do nothing. Deregistration stays abstract.
 */
package com.renvaro.controller.utils
package net

/**
  * Defines no-op service announcement functionality.
  */
trait DefaultServiceAnnouncement extends ServiceAnnouncement{
  override protected[this] def announceNetworkDiscoveryService(port: Int, serviceName: String, serviceType: String, deviceModelOpt: Option[String], deviceNameOpt: Option[String]): Unit = ()
}
