/*
 * Supplies all device realms and treats the first one as the primary.
 */
package com.renvaro.controller.common.informationmodel.realm

trait DeviceRealmProvider {
  def allDeviceRealms: Seq[DeviceRealm]
  /**
   * head throws when allDeviceRealms is empty.
   */
  final def primaryDeviceRealm: DeviceRealm = allDeviceRealms.head
}
