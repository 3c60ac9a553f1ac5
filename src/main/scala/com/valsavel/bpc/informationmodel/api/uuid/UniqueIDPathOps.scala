/*
 * Lets a UniqueID companion turn a path element into an ID through its string form, with an
 * extractor for pattern matching.
 */
package com.valsavel.bpc.informationmodel.api.uuid

import com.renvaro.controller.common.informationmodel.structure.PathElement
import com.valsavel.bpc.utils.uuid.{UniqueID, UniqueIDCompanion}

trait UniqueIDPathOps[ID <: UniqueID] {this: UniqueIDCompanion[ID] =>
  def fromPathElement(elem: PathElement): Option[ID] = fromString(elem.toString)
  object FromPathElement {
    def unapply(arg: PathElement): Option[ID] = fromPathElement(arg)
  }

}
