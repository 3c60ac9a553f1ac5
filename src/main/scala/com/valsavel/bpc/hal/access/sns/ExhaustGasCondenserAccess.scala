/*
 * Builds the information-model domain for an exhaust gas condenser at a given position. The domain
 * uses the common component pattern: name, readiness lens, aggregated readiness and an empty
 * general node from ComponentAccess. Its extensions collection holds one extension child. That
 * child exposes the whole condenser value at a path derived from the position.
 */
package com.valsavel.bpc.hal.access.sns

import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.valsavel.bpc.hal.access.ComponentAccess
import com.valsavel.bpc.hal.api.common.elements.SensorBoardElements
import com.valsavel.bpc.hal.api.elements.EGCElements
import com.valsavel.bpc.hal.components.sns.ExhaustGasCondenser
import com.valsavel.bpc.realm.Position
import monocle.Lens
import monocle.macros.GenLens

object ExhaustGasCondenserAccess {

  val Name: String = SensorBoardElements.ExhaustGasCondenserElement.nameAsString

  def domain(position: Position): IMaccess.Domain[ExhaustGasCondenser] = {
    IMaccess.Domain(ComponentPattern, "Exhaust gas condenser control interface.", Children.all(position))
  }

  object Children {
    def all(position: Position): Seq[Child[ExhaustGasCondenser, _]] = {
      import ComponentAccess._

      Seq(
        itemName(ExhaustGasCondenserAccess.Name),
        operationalReadiness(GenLens[ExhaustGasCondenser](_.operationalReadiness)),
        aggregatedOperationalReadiness,
        emptyGeneral,
        staticExtensionsCollection(egc(position)))
    }

    def egc(position: Position): Child[ExhaustGasCondenser, ExhaustGasCondenser] =
      // Lens.id hands the extension the same ExhaustGasCondenser value as its parent, so updates
      // write back to the whole component. The extension's domain is rooted at the position's
      // snsPath, then numbered element 5, then the condenser element.
      Child(EGCElements.EgcExtensionElement, Lens.id[ExhaustGasCondenser],
        EgcExtensionAccess.domain(position.snsPath / BaseElements.numberedElement(5) / EGCElements.CondenserElement))
  }

}
