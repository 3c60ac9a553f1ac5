/*
 * Defines ChildReference constants for element names shared across device code, each created once
 * from a literal string.
 */
package com.renvaro.controller.common.informationmodel.constants.device

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object CommonInternalElements {
  val IdElement = ChildReference("ID")
  val ProfileVersionElement = ChildReference("ProfileVersion")
  val IimVersionElement = ChildReference("IIMVersion")
  val SwVersionElement = ChildReference("SWVersion")
  val HwVersionElement = ChildReference("HWVersion")
  /**
   * The serial number has two constants: this one wraps "SN" and the V2 one wraps "SerialNumber".
   * The strings differ, so the two cannot replace each other.
   */
  val SerialNumberElement = ChildReference("SN")
  val SerialNumberElementV2 = ChildReference("SerialNumber")
  /**
   * The wrapped string is "Systemtime" with a lowercase t, unlike the val name.
   */
  val SystemTimeElement = ChildReference("Systemtime")
  val EventsElement = ChildReference("Events")
  val TimeStampElement = ChildReference("Timestamp")
  val ContextElement = ChildReference("Context")
  val CodeElement = ChildReference("Code")
  val PriorityElement = ChildReference("Priority")
  val VisibilityElement = ChildReference("Visibility")
  val ValueElement = ChildReference("Value")
  val BufferCountElement = ChildReference("BufferCount")
  val WatchDogElement = ChildReference("WatchDog")
}
