/*
 * Declares the hooks for announcing a network discovery service on a port and later deregistering
 * it.
 */
package com.renvaro.controller.utils
package net

trait ServiceAnnouncement {
  protected[this] def announceNetworkDiscoveryService(port: Int, serviceName: String, serviceType: String,
                                                      deviceModelOpt: Option[String], deviceNameOpt: Option[String]): Unit
  protected[this] def deregisterNetworkDiscoveryService(): Unit
}
