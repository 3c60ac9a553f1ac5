/*
 * Describes the SomGeneral component to the information model: each child pairs a GeneralElements
 * id with a lens onto a SomGeneral field and value metadata, and the combined list is turned into
 * a domain by GeneralAccess.domain.
 */
package com.valsavel.bpc.hal.access.cpu

import com.renvaro.controller.common.informationmodel.constants.GeneralElements
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.{Domain, Value}
import com.renvaro.controller.common.informationmodel.variables.ValueType.{IntValueType, StringValueType}
import com.renvaro.controller.common.informationmodel.variables.{VariableMetadata, VariableValue}
import com.valsavel.bpc.hal.access.GeneralAccess
import com.valsavel.bpc.hal.components.cpu.SomGeneral
import monocle.macros.GenLens

object SomGeneralAccess {

  object Children {

    /**
     * Exposes the kernel version as a read-only string, with no immediate persistence.
     */
    def kernelVersion: Domain.Child[SomGeneral, VariableValue[String]] =
      Domain.Child(
        GeneralElements.KernelVersionElement,
        GenLens[SomGeneral](_.kernelVersion),
        Value(VariableMetadata[String]("The Ai module kernel version.", writeable = false, immediatePersistence = false)(StringValueType)))

    /**
     * Still published even though its description marks it deprecated; read-only Int.
     */
    def incarnationNumber: Domain.Child[SomGeneral, VariableValue[Int]] =
      Domain.Child(
        GeneralElements.IncarnationNumberElement,
        GenLens[SomGeneral](_.incarnationNumber),
        Value(VariableMetadata[Int]("The Ai module incarnation number [deprecated, use IncarnationID instead].", writeable = false, immediatePersistence = false)(IntValueType)))

    /**
     * The first three children reuse GeneralAccess factories, supplied with lenses onto
     * SomGeneral's own fields.
     */
    def all: Seq[Domain.Child[SomGeneral, _]] = Seq(
      GeneralAccess.Children.typeId(GenLens[SomGeneral](_.typeId)),
      GeneralAccess.Children.serialNumber(GenLens[SomGeneral](_.serialNumber)),
      GeneralAccess.Children.softwareRevision(GenLens[SomGeneral](_.softwareRevision)),
      kernelVersion,
      incarnationNumber
    )
  }

  /**
   * Declared as def, so GeneralAccess.domain is re-evaluated on every access.
   */
  def domain = GeneralAccess.domain(Children.all)

}
