/*
 * Describes the CPU board in the information model as a component-pattern node. Its children are
 * the shared component entries (item name, operational readiness, aggregated readiness, an empty
 * general section) plus two static sub-components. Each sub-component is reached from the board
 * through a Monocle lens onto one field and is described by that sub-component's own access
 * domain. The two sub-component children are defined once in Children and handed to the static
 * components collection, so adding a sub-component means a new Child and an entry there.
 */
package com.valsavel.bpc.hal.access

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.valsavel.bpc.hal.access.cpu.{InstrumentControllerSomAccess, UiControllerSomAccess}
import com.valsavel.bpc.hal.api.elements.CpuBoardElements
import com.valsavel.bpc.hal.components.CpuBoard
import com.valsavel.bpc.hal.components.cpu.{InstrumentControllerSom, UiControllerSom}
import monocle.macros.GenLens

/**
  * Information Model Access for the CPU board.
  */
object CpuBoardAccess {
  /**
   * Passed to ComponentAccess.itemName as the board's item name.
   */
  val Name = "CpuBoard"

  /**
   * Builds a fresh Domain on each call; its children come from Children.all.
   */
  def domain: Domain[CpuBoard] = Domain(
    patternType = ComponentPattern,
    domainDescription = "The CPU Board containing the instrument controller som and the ui controller som.",
    children = Children.all
  )

  object Children {
    /**
     * Readiness reads the board's own operationalReadiness field, while the general section is
     * empty because the board supplies no general lenses.
     */
    def all: Seq[Child[CpuBoard, _]] = Seq(
      // from ComponentAccess
      ComponentAccess.itemName[CpuBoard](Name),
      ComponentAccess.operationalReadiness[CpuBoard](GenLens[CpuBoard](_.operationalReadiness)),
      ComponentAccess.aggregatedOperationalReadiness[CpuBoard],
      ComponentAccess.emptyGeneral[CpuBoard],
      ComponentAccess.staticComponentsCollection[CpuBoard](
        instrumentControllerSom,
        uiControllerSom
      )
    )

    // static components

    def instrumentControllerSom: Child[CpuBoard, InstrumentControllerSom] = Child(
      childReference = CpuBoardElements.InstrumentControllerSomElement,
      lensFromParentToChild = GenLens[CpuBoard](_.iCSom),
      access = InstrumentControllerSomAccess.domain
    )

    /**
     * GenLens targets the uiCSom field, so renaming that field in CpuBoard breaks compilation here
     * rather than at runtime.
     */
    def uiControllerSom: Child[CpuBoard, UiControllerSom] = Child(
      childReference = CpuBoardElements.UiControllerSomElement,
      lensFromParentToChild = GenLens[CpuBoard](_.uiCSom),
      access = UiControllerSomAccess.domain
    )
  }

}
