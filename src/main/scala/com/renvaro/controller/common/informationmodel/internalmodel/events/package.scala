/*
 * Defines event definition aliases keyed by three UInt values and a String, with an optional extra
 * parameter type, and maps a visibility code to an event visibility symbol.
 */
package com.renvaro.controller.common.informationmodel.internalmodel

import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.symbollists.{ EventVisibility }
import com.renvaro.controller.utils.unsigned._

package object events {

  type SymptomCodeEvDef = EventDefinition4[UInt, UInt, UInt, String]
  type SymptomCodeEvDefWithParam[B] = EventDefinition5[UInt, UInt, UInt, String, B]

  private[this] val VisibilityService = UShort(0)
  private[this] val VisibilityGeneral = UShort(1)

  /**
   * Code 0 gives Service, while code 1 and every other code give General.
   */
  def uIntToVisibility(visibilityRep: UShort): EventVisibility.Symbol = {
    if (VisibilityService == visibilityRep) {
      EventVisibility.Service
    } else if (VisibilityGeneral == visibilityRep) {
      EventVisibility.General
    } else {
      EventVisibility.General
    }
  }
}
