/*
 * Describes a Partition to the information model as a domain with three Long children (size, free
 * and used). Each child pairs a PartitionElements element with a Monocle lens onto the matching
 * Partition field and a calculated value access, kept without history or immediate persistence.
 */
package com.valsavel.bpc.hal.access.cpu.som.os

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.{PartitionElements, UnspecificPattern}
import com.renvaro.controller.common.informationmodel.variables.ValueType.LongValueType
import com.renvaro.controller.common.informationmodel.variables.{VariableValue, WithoutHistory}
import com.valsavel.bpc.hal.access.ValueAccess
import com.valsavel.bpc.hal.components.cpu.som.OperatingSystem.Partition
import monocle.macros.GenLens

object PartitionAccess {

  def domain: Domain[Partition] = Domain[Partition](UnspecificPattern, "Information about a storage volume/partition.", Children.all)

  object Children {
    /**
     * The domain takes its children only from this Seq, in this order, so a child defined below
     * but left out here is not part of the domain.
     */
    def all: Seq[Child[Partition, _]] = Seq(size, free, used)

    /**
     * All three children share this shape and differ only in element, lens target and byte-valued
     * description, so a further field would follow the same pattern.
     */
    def size: Child[Partition, VariableValue[Long]] = Child(
      PartitionElements.SizeElement,
      GenLens[Partition](_.size),
      ValueAccess.calculated[Long]("Total size in byte.", WithoutHistory, immediatePersistence = false)(LongValueType)
    )

    def free: Child[Partition, VariableValue[Long]] = Child(
      PartitionElements.FreeSizeElement,
      GenLens[Partition](_.free),
      ValueAccess.calculated[Long]("Free size in byte.", WithoutHistory, immediatePersistence = false)(LongValueType)
    )

    def used: Child[Partition, VariableValue[Long]] = Child(
      PartitionElements.UsedSizeElement,
      GenLens[Partition](_.used),
      ValueAccess.calculated[Long]("Used size in byte.", WithoutHistory, immediatePersistence = false)(LongValueType)
    )
  }
}
