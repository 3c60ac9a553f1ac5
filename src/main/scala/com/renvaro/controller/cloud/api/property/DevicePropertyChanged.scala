/*
 * An event carrying the new value of one desired property.
 */
package com.renvaro.controller.cloud.api.property

final case class DevicePropertyChanged[T](property: DesiredProperty[T], value: T)
