/*
 * Holds the NTP server name and the auto-time flag as one comparable value.
 */
package com.valsavel.bpc.settings

import com.valsavel.bpc.settings.RemoteSettings.{AutoTime, NtpServer}

case class NtpState(ntpServer: NtpServer, autoTime: AutoTime)

object NtpState {
  val default = NtpState(NtpServer(""), AutoTime(true))
}
