/*
 * The concrete, immutable metadata record that VariableMetadata.apply builds with the implicit
 * ValueType it is given. Construction rejects a default value whose quality is
 * BadWaitingForInitialData. withParams is implemented with the case-class copy, so valueType,
 * immediatePersistence, writeable and defaultVariableValue carry over unchanged.
 */
package com.renvaro.controller.common.informationmodel.variables

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.utils.constraint.Constraint

final case class DefaultVariableMetadata[T](
    valueType: ValueType[T]
    , description: String
    , eu: EngineeringUnit
    , constraint: Constraint[T]
    , delta: Option[Seq[T]]
    , fractionalDigits: Option[Int]
    , immediatePersistence: Boolean
    , validation: ValidationPolicy
    , writeable: Boolean
    , historyKind : HistoryKind[T]
    , defaultVariableValue: Option[VariableValue[T]]
  ) extends VariableMetadata[T]
{
  // This runs on every construction, copy included, and throws IllegalArgumentException if the
  // check fails; a None default passes because exists is false on None.
  require(!defaultVariableValue.exists { _.quality == Quality.BadWaitingForInitialData }, "Variables can't be configured with default quality 'BadWaitingForInitialData'.")

  /**
   * Returns the package-private token, which satisfies the trait's abstract proof member.
   */
  private[informationmodel] def packageRestrictionProof = VariableMetadata.VariablePackageToken

  /**
   * The given fields are replaced; all other fields keep their values.
   */
  def withParams(
    description: String
    , eu: EngineeringUnit
    , constraint: Constraint[T]
    , delta: Option[Seq[T]]
    , fractionalDigits: Option[Int]
    , validation: ValidationPolicy
    , historyKind: HistoryKind[T]
  ) = copy(
    description = description
    , eu = eu
    , constraint = constraint
    , delta = delta
    , fractionalDigits = fractionalDigits
    , validation = validation
    , historyKind = historyKind
  )
}
