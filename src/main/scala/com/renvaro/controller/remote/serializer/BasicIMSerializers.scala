/*
 * Implicit serializers that carry basic information-model values as plain strings, each built by
 * mapping the string serializer with a parse function on read and a render function on write; the
 * canonical path serializer is layered on the path serializer.
 */
package com.renvaro.controller.remote.serializer

import com.renvaro.controller.common.informationmodel.internalmodel
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.variables.SymbolList.Symbol
import com.renvaro.controller.common.informationmodel.variables.SymbolList
import com.renvaro.controller.utils.serialization.Serializer
import com.renvaro.controller.utils.serialization.Serializer._
import internalmodel._

/**
 * Serializers for basic information object model entities such as PathElement, ChildReference, Path and
 * AccessRights
 */
trait BasicIMSerializers {
  implicit val pathElement: Serializer[PathElement] = string.biMap(PathElement(_))(_.toString)

  /**
   * Only the name is written, via nameAsString, and it is rebuilt through ChildReference on read.
   */
  implicit val childReference: Serializer[ChildReference] = string.biMap(ChildReference(_))(_.nameAsString)

  implicit val path: Serializer[Path] = string.biMap(Path(_))(_.toString)

  /**
   * Reading parses a Path and then canonicalizes it; writing hands the value to the path form
   * unchanged.
   */
  implicit val canonicalPath: Serializer[CanonicalPath] = path.biMap[CanonicalPath](_.canonicalized)(identity)

  implicit val access: Serializer[AccessRights] = string.biMap(AccessRights(_))(_.string)

  // symbols are transferred as their integer value
  def symbolSerializerTyped[SL <: SymbolList](symbolList: SL): Serializer[symbolList.Symbol] = int.biMap[symbolList.Symbol](symbolList(_))(_.value)
}
