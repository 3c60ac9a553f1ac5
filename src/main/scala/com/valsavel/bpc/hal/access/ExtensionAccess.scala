/*
 * Supplies the child entry that links an extension node to the internal-model path it mirrors.
 */
package com.valsavel.bpc.hal.access

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.optics.VariableValueLenses
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.valsavel.bpc.hal.api.elements.CommonElements

object ExtensionAccess {

  val Suffix = "Extension"

  /**
   * The path is fixed when the child is built, through constLens and ValueAccess.constant, and is
   * not read from any field of S.
   */
  def internalLink[S](path: Path): Child[S, VariableValue[Path]] =
    Child(
      CommonElements.InternalModelLinkElement,
      VariableValueLenses.constLens[S, Path](path),
      ValueAccess.constant[Path]("Link to the internal model mirrored by this extension.")
    )

}
