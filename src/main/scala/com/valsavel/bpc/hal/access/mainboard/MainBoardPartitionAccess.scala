/*
 * Describes a mainboard partition for the information model at a given position. Four component
 * children (bay, stirrer control, temperature control, temperature measurement) each pair an
 * element with a Monocle lens onto the partition's field and that component's own domain for the
 * same position. All of them are assembled under a component-pattern domain.
 */
package com.valsavel.bpc.hal.access.mainboard

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.valsavel.bpc.hal.access.ComponentAccess._
import com.valsavel.bpc.hal.access.mainboard.partition._
import com.valsavel.bpc.hal.api.common.elements.MainBoardElements._
import com.valsavel.bpc.hal.components.mainboard.MainBoardPartition
import com.valsavel.bpc.realm.Position
import monocle.macros.GenLens

object MainBoardPartitionAccess {
  val Name = PartitionSuffix

  object Children {
    /**
     * Each call builds a fresh child, so the sub-domain always matches the position passed in.
     */
    def bay(position: Position) = Domain.Child(BayElement, GenLens[MainBoardPartition](_.bay), BayAccess.domain(position))
    def sc(position: Position) = Domain.Child(StirrerControlElement, GenLens[MainBoardPartition](_.sc), StirrerControlAccess.domain(position))
    def tc(position: Position) = Domain.Child(TemperatureControlElement, GenLens[MainBoardPartition](_.tc), TemperatureControlAccess.domain(position))
    def tm(position: Position) = Domain.Child(TemperatureMeasurementElement, GenLens[MainBoardPartition](_.tm), TemperatureMeasurementAccess.domain(position))

    /**
     * The four component children are grouped inside one static components collection rather than
     * listed at top level.
     */
    def all(position: Position): Seq[Domain.Child[MainBoardPartition, _]] = Seq(
      itemName[MainBoardPartition](Name),
      operationalReadiness(GenLens[MainBoardPartition](_.operationalReadiness)),
      aggregatedOperationalReadiness[MainBoardPartition],
      emptyGeneral[MainBoardPartition],
      staticComponentsCollection[MainBoardPartition](bay(position), sc(position), tc(position), tm(position))
    )
  }

  /**
   * Because this is a def, every call rebuilds the whole child tree for the given position.
   */
  def domain(position: Position) = Domain(
    ComponentPattern,
    "One half of the mainboard. Note: the mainboard is designed to be be splittable into two partitions.",
    Children.all(position)
  )
}
