/*
 * Monocle lenses that each focus one field of a VariableMetadata. The getter reads the field, and
 * the setter returns withParams called with only that field, so the lenses compose to update
 * nested metadata.
 */
package com.renvaro.controller.common.informationmodel.optics

import monocle.Lens
import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.variables.VariableMetadata
import com.renvaro.controller.utils.constraint.Constraint

//==============================================
// Lenses for VarableMetadata
//==============================================
object VariableMetadataLenses {

  /**
   * This is a def with a type parameter so that each call builds a lens for any element type T.
   */
  def eu[T] = Lens[VariableMetadata[T], EngineeringUnit](_.eu)(newEu => g =>
    g.withParams(eu = newEu))

  def fractionalDigits[T] = Lens[VariableMetadata[T], Option[Int]](_.fractionalDigits)(newDigits => g =>
    g.withParams(fractionalDigits = newDigits))

  def constraint[T] = Lens[VariableMetadata[T], Constraint[T]](_.constraint)(c => g => g.withParams(constraint = c))

  def delta[T] = Lens[VariableMetadata[T], Option[Seq[T]]](_.delta)(delta => g => g.withParams(delta = delta))

}
