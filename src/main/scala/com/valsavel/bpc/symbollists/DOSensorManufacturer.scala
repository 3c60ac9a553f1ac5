/*
 * Lists the analog DO sensor makes that can be selected, with None as the default before any make
 * is chosen.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object DOSensorManufacturer extends SymbolList ("Supported Manufacturer of analog DO sensors.") {

  /**
   * Here uniqueName is a def rather than a val, but it returns the same constant key on every
   * call.
   */
  override def uniqueName: String = "com.valsavel.bpc.symbollists.DOMfr"

  val None                  = Symbol("None",                   "Default selection.")
  val ValsavelBioBLU       = Symbol("ValsavelBioBLU",        "Valsavel analog DO sensor.")
  val HamiltonOxyferm       = Symbol("HamiltonOxyferm",        "Hamilton Oxyferm DO sensor")
  val BroadleyJamesOxyprobe = Symbol("BroadleyJamesOxyprobe",  "Broadley James DO sensor")
  val MettlerToledoInPro    = Symbol("MettlerToledoInPro",     "Mettler Toledo DO sensor")
}
