/*
 * Symbol list for a device's overall state, reached as Device.State and keyed
 * "common.Device.State": standing by, on, or unusable through an error.
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object Device {

  object State extends SymbolList {
    override val uniqueName: String = "common.Device.State"

    val StandBy = Symbol("StandBy", "Device is standing by")
    val On = Symbol("On", "Device is powered on")
    val Error = Symbol("Error", "Device is not usable due to an error")
  }
}
