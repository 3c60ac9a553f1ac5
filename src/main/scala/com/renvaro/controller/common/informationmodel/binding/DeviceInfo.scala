package com.renvaro.controller.common.informationmodel.binding

import com.renvaro.controller.common.informationmodel.internalmodel.InternalModelType.{ImTypeString8, ImTypeVersion}

/**
 * Internal model types of the device info block of a device: an 8 character device id followed by
 * the IIM, software and hardware versions.
 */
object DeviceInfo {
  type DeviceIdType = ImTypeString8.type
  type IIMVersionType = ImTypeVersion.type
  type SWVersionType = ImTypeVersion.type
  type HWVersionType = ImTypeVersion.type
}
