/*
 * Defines device ChildReference constants, most of them named without the Element suffix.
 */
package com.renvaro.controller.common.informationmodel.constants.device

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object InternalDeviceElements {
  val Device = ChildReference("Device")
  /**
   * SWVersion, HWVersion, ProfileVersion and ID wrap the same strings as the matching constants in
   * CommonInternalElements.
   */
  val SWVersion = ChildReference("SWVersion")
  val HWVersion = ChildReference("HWVersion")
  val ProfileVersion = ChildReference("ProfileVersion")
  val ID = ChildReference("ID")
  val StateFlagsElement = ChildReference("StateFlags")
}
