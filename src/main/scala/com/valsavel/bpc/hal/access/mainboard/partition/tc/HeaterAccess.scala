/*
 * Builds the information-model domain for a Heater component as a component-pattern Domain with an
 * empty description. Its children come from Children.all: item name, operational readiness,
 * aggregated readiness, an empty general section and a static extensions collection. The
 * internalPath argument is only passed down to the extension access.
 */
package com.valsavel.bpc.hal.access.mainboard.partition.tc

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.valsavel.bpc.hal.access.ComponentAccess
import com.valsavel.bpc.hal.api.elements.TCElements
import com.valsavel.bpc.hal.components.mainboard.partition.tctm.Heater
import monocle.Lens
import monocle.PLens

/************************************************************************
  * This object defines the domain of Heater
  */
object HeaterAccess {
  /**
   * Used as the item name child in Children.all.
   */
  val Name: String = TCElements.HeaterElement.nameAsString

  def domain(internalPath: Path) = Domain(
    patternType = ComponentPattern,
    domainDescription = "",
    children = Children.all(internalPath)
  )

  object Children {
    def all(internalPath: Path): Seq[Domain.Child[Heater, _]] = Seq(
      ComponentAccess.itemName[Heater](itemName = Name),
      ComponentAccess.operationalReadiness(
        lens = new PLens[Heater, Heater, VariableValue[OperationalReadiness.Symbol], VariableValue[OperationalReadiness.Symbol]] {
          // The hand-written lens reads and replaces only operationalReadiness through the
          // case-class copy, so every other Heater field keeps its value.
          override def get(s: Heater): VariableValue[OperationalReadiness.Symbol] =
            s.operationalReadiness

          override def set(a: VariableValue[OperationalReadiness.Symbol]): (Heater) => Heater =
            _.copy(operationalReadiness = a)

          // The effect of f wraps the result; with Option, an f returning None yields None instead
          // of a Heater.
          override def modifyF[F[_]: scalaz.Functor](f: (VariableValue[OperationalReadiness.Symbol]) => F[VariableValue[OperationalReadiness.Symbol]])(s: Heater): F[Heater] =
            scalaz.Functor[F].map(f(s.operationalReadiness))(a => s.copy(operationalReadiness = a))

          override def modify(f: (VariableValue[OperationalReadiness.Symbol]) => VariableValue[OperationalReadiness.Symbol]): (Heater) => Heater =
            s => s.copy(operationalReadiness = f(s.operationalReadiness))
        }
      ),
      ComponentAccess.aggregatedOperationalReadiness[Heater],
      ComponentAccess.emptyGeneral[Heater],
      ComponentAccess.staticExtensionsCollection(
        heater(internalPath)
      )
    )

    /**
     * Lens.id is used because the extension domain works on the whole Heater value rather than one
     * field of it.
     */
    def heater(internalPath: Path) = Domain.Child[Heater, Heater](
      childReference = TCElements.HeaterExtensionElement,
      lensFromParentToChild = Lens.id[Heater],
      access = HeaterExtensionAccess.domain(internalPath)
    )
  }
}
