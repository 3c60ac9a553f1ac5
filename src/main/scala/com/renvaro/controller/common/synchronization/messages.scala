/*
 * Defines the sealed Message hierarchy; the package-private DeviceInfoRetrieved wraps a single
 * retrieved DeviceInfo.
 */
package com.renvaro.controller.common.synchronization

import com.renvaro.controller.common.informationmodel.internalmodel.events.DeviceInfo

sealed trait Message

// Internal messages

private[synchronization] final case class DeviceInfoRetrieved(info: DeviceInfo) extends Message
