/*
 * Builds the information-model view of a Cooling component with the same structure as the
 * condenser. `domain` wraps `Children.all` in a `ComponentPattern` domain with an empty
 * description. The given `internalPath` reaches `CoolingExtensionAccess.domain` through `cooling`,
 * so the nested extension domain is rebuilt on each call.
 */
package com.valsavel.bpc.hal.access.mainboard.partition.tc

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.renvaro.controller.common.informationmodel.structure.Path
import com.valsavel.bpc.hal.access.ComponentAccess
import com.valsavel.bpc.hal.api.elements.TCElements
import com.valsavel.bpc.hal.components.mainboard.partition.tctm.Cooling
import monocle.Lens
import monocle.macros.GenLens

object CoolingAccess {
  val Name: String = TCElements.CoolingElement.nameAsString

  object Children {
    def all(internalPath: Path): Seq[Child[Cooling, _]] = Seq(
      ComponentAccess.itemName(Name),
      ComponentAccess.operationalReadiness(GenLens[Cooling](_.operationalReadiness)),
      ComponentAccess.aggregatedOperationalReadiness[Cooling],
      ComponentAccess.emptyGeneral[Cooling],
      ComponentAccess.staticExtensionsCollection(
      cooling(internalPath)))

    /**
     * `Lens.id` lets the extension domain operate on the whole Cooling value rather than on one of
     * its fields.
     */
    def cooling(internalPath: Path): Child[Cooling, Cooling] = Child(
      childReference = TCElements.CoolingExtensionElement,
      lensFromParentToChild = Lens.id[Cooling],
      access = CoolingExtensionAccess.domain(internalPath)
    )
  }

  def domain(internalPath: Path): Domain[Cooling] = Domain[Cooling](ComponentPattern, "", Children.all(internalPath))
}
