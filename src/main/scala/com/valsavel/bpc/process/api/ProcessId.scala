/*
 * Wraps a UUID as a process identifier and extracts one from an information-model path by finding
 * the element directly under the extensions-then-bio-process prefix, ignoring anything deeper.
 */
package com.valsavel.bpc.process.api

import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.ExtensionsElement
import com.renvaro.controller.common.informationmodel.structure.{*::, Path, PathElement}
import com.valsavel.bpc.constants.BpcElements.BioProcessElement
import com.valsavel.bpc.informationmodel.api.uuid.UniqueIDPathOps
import com.valsavel.bpc.utils.uuid.{UniqueID, UniqueIDCompanion}

final case class ProcessId(uuid: java.util.UUID) extends AnyVal with UniqueID

object ProcessId extends UniqueIDCompanion[ProcessId] with UniqueIDPathOps[ProcessId] {

  object FromPath {
    private[this] val BioProcessPath =
      PathElement.elementToPath(ExtensionsElement) / BioProcessElement

    // Strips trailing elements until the element right below the bio process path is reached
    @scala.annotation.tailrec
    def unapply(path: Path): Option[ProcessId] =
      path match {
        // Splits off the last element and matches only when it parses as a ProcessId and the
        // elements before it end with the bio process path.
        case parentPath *:: FromPathElement(processId) if parentPath endsWith BioProcessPath => Some(processId)
        // A deeper path such as prefix/id/x/y loses one trailing element per call until the first
        // case matches, and gives None once the prefix is gone.
        case _ if path contains BioProcessPath                                               => unapply(path.init)
        case _                                                                               => None
      }
  }
}
