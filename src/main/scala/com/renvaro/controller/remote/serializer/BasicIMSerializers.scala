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
  /**
   * These travel as plain strings. Round trips rely on the written string parsing back to an equal
   * value.
   */
  val pathElement = string.biMap(PathElement(_))(_.toString)

  val childReference = string.biMap(ChildReference(_))(_.nameAsString)

  val path = string.biMap(Path(_))(_.toString)

  /**
   * Reading canonicalizes the decoded path. Writing sends the CanonicalPath unchanged, as a plain
   * Path string.
   */
  val canonicalPath = path.biMap[CanonicalPath](_.canonicalized)(identity)

  val access = string.biMap(AccessRights(_))(_.string)

  // symbols are transferred as their integer value
  def symbolSerializerTyped[SL <: SymbolList](symbolList: SL): Serializer[Symbol] = int.biMap(symbolList(_))(_.value)
}
