/*
 * Defines a property identified only by its name, covariant in T so narrower-typed properties can
 * be used where wider ones are expected.
 */
package com.renvaro.controller.cloud.api.property

final case class ReportedProperty[+T](name: String) extends DeviceProperty[T]
