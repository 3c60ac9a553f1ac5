/*
 * Typed device property names that double as extractors, pulling a correctly typed new value out
 * of a matching change event.
 */
package com.renvaro.controller.cloud.api.property

import scala.reflect.ClassTag

trait DeviceProperty[+T]

final case class DesiredProperty[+T : ClassTag](name: String) extends DeviceProperty[T] {
  object Value {
    def unapply(candidate: Any): Option[T] = candidate match {
      // The ClassTag turns this into a real runtime class test, not an erased unchecked match.
      case value: T => Some(value)
      case _ => None
    }
  }

  // Extracts the new value from a change event of this property
  def unapply(candidate: Any): Option[T] = candidate match {
    // Case-class equality compares only name, so Value must also check that the payload is a T.
    case DevicePropertyChanged(property, Value(value)) if property == this => Some(value)
    case _ => None
  }
}

object DesiredProperty {
  val DeviceIDToken = DesiredProperty[String]("DeviceIDToken")

  val DeviceRegistrationStatus = DesiredProperty[String]("DeviceRegistrationStatus")
  object DeviceRegistrationStatusValues {
    val Registered = "Registered"
    val NotRegistered = "NotRegistered"
  }
}
