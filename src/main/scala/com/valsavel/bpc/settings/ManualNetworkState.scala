/*
 * Case class pairing a DhcpSetting with an ExtendedNetworkStats value.
 */
package com.valsavel.bpc.settings

import com.valsavel.bpc.settings.RemoteSettings.{DhcpSetting, ExtendedNetworkStats}

case class ManualNetworkState(dhcpState: DhcpSetting, extendedNetworkStats: ExtendedNetworkStats)
