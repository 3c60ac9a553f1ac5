package com.renvaro.controller.utils
package net

import logging.Logging

/**
  * Defines no-op service announcement functionality. Use when there is no special implementation of [[ServiceAnnouncement]] available.
  * Use e.g. in non Android environments, i.e. environments in which service announcement cannot be realized via Android NSD
  *
  */
trait NoOpServiceAnnouncement extends ServiceAnnouncement{
  // Requires Logging mixed in to supply logger.
  self : Logging =>

  /**
   * Only logs; all arguments are ignored and nothing is announced. Deregistration remains
   * abstract.
   */
  override protected[this] def announceNetworkDiscoveryService(port: Int, serviceName: String, serviceType: String, deviceModelOpt: Option[String], deviceNameOpt: Option[String]): Unit = {
    logger.info("OPC/REST service binding announcement on the local network is only possible on the Android platform. No Service will be announced.")
  }
}
