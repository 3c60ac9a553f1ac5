/*
 * Builds the information-model view of a Condenser component. `domain` wraps `Children.all` in a
 * `ComponentPattern` domain with an empty description. The caller's `internalPath` passes
 * unchanged through `Children.all` and `condenser` into `CondenserExtensionAccess.domain`, so each
 * call builds a new nested extension domain.
 */
package com.valsavel.bpc.hal.access.mainboard.partition.tc

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.renvaro.controller.common.informationmodel.structure.Path
import com.valsavel.bpc.hal.access.ComponentAccess
import com.valsavel.bpc.hal.api.elements.TCElements
import com.valsavel.bpc.hal.components.mainboard.partition.tctm.Condenser
import monocle.Lens
import monocle.macros.GenLens

object CondenserAccess {
  val Name: String = TCElements.CondenserElement.nameAsString

  object Children {
    def all(internalPath: Path): Seq[Child[Condenser, _]] = Seq(
      ComponentAccess.itemName(Name),
      ComponentAccess.operationalReadiness(GenLens[Condenser](_.operationalReadiness)),
      ComponentAccess.aggregatedOperationalReadiness[Condenser],
      ComponentAccess.emptyGeneral[Condenser],
      ComponentAccess.staticExtensionsCollection(
      condenser(internalPath)))

    /**
     * `Lens.id` gives the extension child the same Condenser value as its parent. The extension's
     * command and state lenses therefore act on the component object itself, not on a nested
     * field.
     */
    def condenser(internalPath: Path): Child[Condenser, Condenser] = Child(
      childReference = TCElements.CondenserExtensionElement,
      lensFromParentToChild = Lens.id[Condenser],
      access = CondenserExtensionAccess.domain(internalPath)
    )
  }

  def domain(internalPath: Path): Domain[Condenser] = Domain[Condenser](ComponentPattern, "", Children.all(internalPath))
}
