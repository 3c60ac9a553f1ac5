/*
 * Describes the DeviceManager component to the information model under ComponentPattern. All of
 * its children come from ComponentAccess helpers: a fixed item name, the readiness read through a
 * lens onto its operationalReadiness field, the aggregated readiness, and the empty general child.
 */
package com.valsavel.bpc.hal.access.mainboard

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.valsavel.bpc.hal.access.ComponentAccess
import com.valsavel.bpc.hal.components.mainboard.DeviceManager
import monocle.macros.GenLens

object DeviceManagerAccess {

  /**
   * Passed to ComponentAccess.itemName as the item name of this component.
   */
  val Name = "DeviceManager"

  def domain: Domain[DeviceManager] = Domain[DeviceManager](ComponentPattern, "The mighty device manager.", Children.all)

  object Children {

    def all: Seq[Child[DeviceManager, _]] = Seq(
      ComponentAccess.itemName[DeviceManager](Name),
      ComponentAccess.operationalReadiness[DeviceManager](GenLens[DeviceManager](_.operationalReadiness)),
      ComponentAccess.aggregatedOperationalReadiness[DeviceManager],
      ComponentAccess.emptyGeneral[DeviceManager]
    )
  }

}
