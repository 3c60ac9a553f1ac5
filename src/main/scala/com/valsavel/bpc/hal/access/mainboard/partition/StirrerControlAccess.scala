/*
 * Describes a StirrerControl as an information-model domain. domain builds a ComponentPattern
 * domain from Children.all, which adds the shared ComponentAccess entries and a static extensions
 * collection holding the agitation extension. The agitation access is built from the same position
 * passed to domain.
 */
package com.valsavel.bpc.hal.access.mainboard.partition

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.valsavel.bpc.hal.access.ComponentAccess
import com.valsavel.bpc.hal.access.mainboard.partition.sc.AgitationAccess
import com.valsavel.bpc.hal.api.common.elements.MainBoardElements
import com.valsavel.bpc.hal.api.elements.SCElements
import com.valsavel.bpc.hal.components.mainboard.partition.StirrerControl
import com.valsavel.bpc.realm.Position
import monocle.Lens
import monocle.macros.GenLens

object StirrerControlAccess {
  val Name: String = MainBoardElements.StirrerControlElement.nameAsString

  /**
   * The position is used only to build the agitation extension's access.
   */
  def domain(position: Position): Domain[StirrerControl] =
    Domain[StirrerControl](
      patternType = ComponentPattern,
      domainDescription= "One half of the mainboard. Note: the mainboard is designed to be be splittable into two partitions.",
      children = Children.all(position))

  object Children {

    def all(position: Position): Seq[Child[StirrerControl, _]] = Seq(
      ComponentAccess.itemName[StirrerControl](Name),

      ComponentAccess.operationalReadiness(GenLens[StirrerControl](_.operationalReadiness)),
      ComponentAccess.aggregatedOperationalReadiness[StirrerControl],
      ComponentAccess.emptyGeneral[StirrerControl],

      ComponentAccess.staticExtensionsCollection(agitation(position))
    )

    /**
     * The lens is the identity, so the agitation access reads and writes the whole StirrerControl
     * value rather than one field of it. It is exposed as an extension under
     * SCElements.AgitationExtensionElement.
     */
    def agitation(position: Position): Child[StirrerControl, StirrerControl] =
      Child(
        childReference = SCElements.AgitationExtensionElement,
        lensFromParentToChild = Lens.id[StirrerControl],
        access = AgitationAccess.domain(position)
      )

  }

}
