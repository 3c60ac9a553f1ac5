/*
 * Describes the touch panel as an information-model domain with its item name, lens-based
 * operational readiness, aggregated readiness and a general section holding one custom child, the
 * panel lot.
 */
package com.valsavel.bpc.hal.access.cpu.som

import com.renvaro.controller.common.informationmodel.constants.GeneralElements._
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.UnspecificPattern
import com.renvaro.controller.common.informationmodel.variables.WithoutHistory
import com.valsavel.bpc.hal.access.ComponentAccess._
import com.valsavel.bpc.hal.access.ValueAccess._
import com.valsavel.bpc.hal.components.cpu.som.TouchPanel
import monocle.macros.GenLens

object TouchPanelAccess {

  /**
   * The item name is the short form "Touch", not "TouchPanel".
   */
  val Name = "Touch"

  def domain = Domain[TouchPanel](
    UnspecificPattern,
    "Touch panel details.",
    Seq(
      itemName(Name),
      operationalReadiness(GenLens[TouchPanel](_.operationalReadiness)),
      aggregatedOperationalReadiness,
      general(
        GenLens[TouchPanel](_.general),
        Child(
          TouchPanelLotElement,
          GenLens[TouchPanel.General](_.touchPanelLot),
          calculated[String]("The lot of the touch panel.", WithoutHistory, immediatePersistence = false)
        )
      )
    )
  )
}
