/*
 * Defines the closed set of serializable remote-settings messages: data-free case objects for
 * requests, and case classes carrying time, NTP, network and DHCP values.
 */
package com.valsavel.bpc.settings

import com.renvaro.controller.utils.types.ProperSerializable

/**
 * Sealed, so every subtype lives in this file and matches on RemoteSettings can be checked for
 * exhaustiveness.
 */
sealed trait RemoteSettings extends ProperSerializable

object RemoteSettings {

  val Unknown = "unknown"
  case class AutoTime(autoTime: Boolean) extends RemoteSettings
  case object RequestNtpServerName extends RemoteSettings
  case object RequestAutoTime extends RemoteSettings

  case class NtpServer(ntpServerName: String) extends RemoteSettings

  case object RequestNTPServerOnline extends RemoteSettings

  case class ResponseNTPServerOnline(online: Boolean) extends RemoteSettings

  case class ManualTime(time: Long) extends RemoteSettings

  case class BasicNetworkStats(ipv4: String, mac: String) extends RemoteSettings

  case object RequestBasicNetworkStats extends RemoteSettings

  case object RequestDhcpSetting extends RemoteSettings

  /**
   * Defaults to true, so DhcpSetting() means enabled.
   */
  case class DhcpSetting(enabled: Boolean = true) extends RemoteSettings

  case object RequestExtendedNetworkStats extends RemoteSettings

  case class ExtendedNetworkStats(macAddress: String,
                                  ipv4Addresses: String,
                                  gateway: String,
                                  netmask: String,
                                  dns1: String,
                                  dns2: String) extends RemoteSettings

  object ExtendedNetworkStats {
    /**
     * A def, not a val, so each call builds a fresh instance with all six fields empty.
     */
    def empty = ExtendedNetworkStats("","","","","","")
  }
}
