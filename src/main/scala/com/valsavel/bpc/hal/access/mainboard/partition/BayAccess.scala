/*
 * Describes a Bay as an information-model domain. domain builds a ComponentPattern domain whose
 * children come from Children.all. Children.all combines the shared ComponentAccess entries with a
 * components collection of three pump slots. Each slot pairs a numbered element reference, a lens
 * into the bay's pump sequence and a pump access placed under the position's bay path.
 */
package com.valsavel.bpc.hal.access.mainboard.partition

import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.renvaro.controller.utils.lenses.UtilityLenses._
import com.valsavel.bpc.hal.access.ComponentAccess
import com.valsavel.bpc.hal.access.mainboard.partition.bay.MultiPumpAccess
import com.valsavel.bpc.hal.api.common.elements.MainBoardElements
import com.valsavel.bpc.hal.components.mainboard.partition.Bay
import com.valsavel.bpc.hal.components.mainboard.partition.bay.pump.MultiPump
import com.valsavel.bpc.pump.api.elements.MultiPumpElements
import com.valsavel.bpc.realm.Position
import monocle.Lens
import monocle.macros.GenLens

object BayAccess {
  val Name: String = MainBoardElements.BayElement.nameAsString

  /**
   * The position only shapes the pump slots' access paths; the other children do not use it.
   */
  def domain(position: Position): Domain[Bay] =
    Domain[Bay](
      patternType = ComponentPattern,
      domainDescription= "One half of the mainboard. Note: the mainboard is designed to be be splittable into two partitions.",
      children = Children.all(position))

  object Children {

    /**
     * Slot 0 is built with largePump and slots 1 and 2 with twoSmallPumps. Each slot's index picks
     * that same element of Bay.components.
     */
    def all(position: Position): Seq[Child[Bay, _]] = Seq(
      ComponentAccess.itemName[Bay](Name),

      ComponentAccess.operationalReadiness(GenLens[Bay](_.operationalReadiness)),
      ComponentAccess.aggregatedOperationalReadiness[Bay],
      ComponentAccess.emptyGeneral[Bay],

      ComponentAccess.componentsCollection(GenLens[Bay](_.components))(largePump(position, 0), twoSmallPumps(position, 1), twoSmallPumps(position, 2))
    )

    /**
     * Index 0 gives child reference 1, the pump at position 0 of the sequence, and access path
     * bayPath / numbered element 3. The reference is offset by one from the index and the path by
     * three.
     */
    def largePump(position: Position, index: Int) =
      Child(
        childReference = MultiPumpElements.multiPumpElement(index + 1),
        lensFromParentToChild = seqAtLens(index)(Lens.id[Seq[MultiPump]]),
        access = MultiPumpAccess.large(position.bayPath / BaseElements.numberedElement(index + 3))
      )

    /**
     * This uses the same index mapping as largePump, but with MultiPumpAccess.small. Index 2 gives
     * reference 3 and path element 5.
     */
    def twoSmallPumps(position: Position, index: Int) =
      Child(
        childReference = MultiPumpElements.multiPumpElement(index + 1),
        lensFromParentToChild = seqAtLens(index)(Lens.id[Seq[MultiPump]]),
        access = MultiPumpAccess.small(position.bayPath / BaseElements.numberedElement(index + 3))
      )
  }

}
