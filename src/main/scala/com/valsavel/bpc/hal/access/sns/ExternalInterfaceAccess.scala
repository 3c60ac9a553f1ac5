/*
 * Describes a generic external interface as an information-model domain built only from the shared
 * ComponentAccess children. Unlike its sibling accesses, it takes no Position, so every call
 * yields the same domain.
 */
package com.valsavel.bpc.hal.access.sns

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.valsavel.bpc.hal.access.ComponentAccess
import com.valsavel.bpc.hal.api.common.elements.SensorBoardElements
import com.valsavel.bpc.hal.components.sns.ExternalInterface
import monocle.macros.GenLens

object ExternalInterfaceAccess {

  val Name: String = SensorBoardElements.ExternalInterfaceElement.nameAsString

  def domain: IMaccess.Domain[ExternalInterface] = {
    IMaccess.Domain(ComponentPattern, "Generic external interface details.", Children.all)
  }

  object Children {
    /**
     * The readiness lens targets the component's own operationalReadiness field.
     * staticExtensionsCollection is called with no arguments, so this component exposes an empty
     * extensions collection.
     */
    def all: Seq[Child[ExternalInterface, _]] = {
      import ComponentAccess._

      Seq(
        itemName(ExternalInterfaceAccess.Name),
        operationalReadiness(GenLens[ExternalInterface](_.operationalReadiness)),
        aggregatedOperationalReadiness,
        emptyGeneral,
        staticExtensionsCollection())
    }
  }

}
