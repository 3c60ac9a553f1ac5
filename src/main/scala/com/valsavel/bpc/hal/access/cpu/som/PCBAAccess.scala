/*
 * Describes the PCBA component as an information-model domain: its item name, its operational
 * readiness read through a Monocle lens, its aggregated readiness, and a general section whose
 * only child is the serial number.
 */
package com.valsavel.bpc.hal.access.cpu.som

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.patterns.UnspecificPattern
import com.valsavel.bpc.hal.access.ComponentAccess._
import com.valsavel.bpc.hal.access.GeneralAccess
import com.valsavel.bpc.hal.components.cpu.som.PCBA
import monocle.macros.GenLens

object PCBAAccess {

  val Name = "PCBA"

  /**
   * Being a def, the body is evaluated anew on every access rather than once.
   */
  def domain = Domain[PCBA](
    UnspecificPattern,
    "PCBA details.",
    Seq(
      itemName(Name),
      operationalReadiness(GenLens[PCBA](_.operationalReadiness)),
      aggregatedOperationalReadiness,
      general(
        GenLens[PCBA](_.general),
        GeneralAccess.Children.serialNumber(GenLens[PCBA.General](_.serialNumber))
      )
    )
  )
}
