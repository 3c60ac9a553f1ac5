/*
 * Describes the PSoC component as an information-model domain with its item name, lens-based
 * operational readiness and aggregated readiness; its general section is emptyGeneral, where the
 * neighbouring PCBA and touch panel domains pass children.
 */
package com.valsavel.bpc.hal.access.cpu.som

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.patterns.UnspecificPattern
import com.valsavel.bpc.hal.access.ComponentAccess._
import com.valsavel.bpc.hal.components.cpu.som.PSoC
import monocle.macros.GenLens

object PSoCAccess {

  val Name = "PSoC"

  def domain = Domain[PSoC](
    UnspecificPattern,
    "PSoC details.",
    Seq(
      itemName(Name),
      operationalReadiness(GenLens[PSoC](_.operationalReadiness)),
      aggregatedOperationalReadiness,
      emptyGeneral
    )
  )
}
