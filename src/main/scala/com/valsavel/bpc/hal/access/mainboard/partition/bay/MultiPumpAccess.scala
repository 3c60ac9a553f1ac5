/*
 * Describes a multi pump module to the information model in two layouts: one big pump or two small
 * ones. Both layouts share one route: Children.makePumps puts the general child first, then a
 * components collection whose entries come from pump, one per index. Each pump entry pairs a lens
 * onto one slot of the pump data sequence with a PumpIMAccess rooted at the parent path plus that
 * pump's element name.
 */
package com.valsavel.bpc.hal.access.mainboard.partition.bay

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.utils.lenses.UtilityLenses
import com.valsavel.bpc.hal.access.ComponentAccess
import com.valsavel.bpc.hal.components.mainboard.partition.bay.pump.MultiPump
import com.valsavel.bpc.hardware.constants.PumpSize
import com.valsavel.bpc.pump.api.access.PumpIMAccess
import com.valsavel.bpc.pump.api.data.PumpData
import com.valsavel.bpc.pump.api.elements.MultiPumpElements
import monocle.Lens
import monocle.macros.GenLens

object MultiPumpAccess {

  val Name = MultiPumpElements.MultiPumpPrefix
  val PumpName = MultiPumpElements.PumpPrefix

  def large(parent: Path) = Domain[MultiPump](
    patternType       = ComponentPattern,
    domainDescription = "Multi pump module with only one large pump attached.",
    Children.large(parent)
  )

  def small(parent: Path) = Domain[MultiPump](
    patternType       = ComponentPattern,
    domainDescription = "Multi pump module with two small pumps attached.",
    Children.small(parent))

  object Children {

    private[this] def common: Seq[MultiPumpChildType] = Seq(
      ComponentAccess.general(UtilityLenses.ReadOnlyLens[MultiPump, MultiPump.General] { _.general })
    )

    /**
     * Seq.tabulate calls pump with indices 0 to count - 1; for count 2 that gives indices 0 and 1,
     * which pump names as elements 1 and 2.
     */
    private[this] def makePumpChildren(count: Int, parent: Path, pumpSize: PumpSize) = Seq.tabulate[PumpChildType](count)(n => pump(n, parent, pumpSize))

    private[this] def makePumps(parent: Path, count: Int, pumpSize: PumpSize): Seq[MultiPumpChildType] = {
      // common holds only the general child, so the result always has two entries: general first,
      // then the collection over MultiPump.components that carries every pump child.
      common :+
      ComponentAccess.componentsCollection(GenLens[MultiPump](_.components))(
        makePumpChildren(
          count = count,
          parent,
          pumpSize = pumpSize): _*
      )
    }

    def small(parent: Path): Seq[MultiPumpChildType] = makePumps(parent, 2, PumpSize.Small)
    def large(parent: Path): Seq[MultiPumpChildType] = makePumps(parent, 1, PumpSize.Big)

    // Pump indices are zero-based, while the element names are numbered from one
    def pump(index: Int, parent: Path, pumpSize: PumpSize): PumpChildType = {
     val pumpElement = MultiPumpElements.pumpElement(index + 1)
      // The lens picks slot index of the pump data sequence, so index must fall inside that
      // sequence, while the access path uses the one-based element name rather than the index.
      Domain.Child[Seq[PumpData], PumpData](
        childReference        = pumpElement,
        lensFromParentToChild = UtilityLenses.seqAtLens[Seq[PumpData], PumpData](index)(Lens.id),
        access                = new PumpIMAccess(parent / pumpElement, pumpSize))
    }

    private type MultiPumpChildType = Domain.Child[MultiPump, _]
    private type PumpChildType = Domain.Child[Seq[PumpData], PumpData]
  }

}
