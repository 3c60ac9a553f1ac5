/*
 * Bundles a variable's model-level metadata (description, unit, constraint, delta, fractional
 * digits, validation, history kind) with runtime-only attributes (value type, internal model type,
 * index, persistency, access rights, minimum and maximum update rates). Two attributes are derived
 * from the runtime fields: writeability from the access rights and immediate persistence from the
 * persistency. The companion builds an instance either from a value type in implicit scope plus
 * the individual fields, or by copying the model fields out of an existing VariableMetadata.
 * Editing through withParams replaces only the model-level fields, so the runtime attributes
 * survive every such change.
 */
package com.renvaro.controller.common.informationmodel.variables

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.internalmodel.{AccessRights, InternalModelType, Persistency}
import com.renvaro.controller.common.informationmodel.variables.VariableMetadata.Defaults._
import com.renvaro.controller.common.informationmodel.variables.VariableMetadata.VariablePackageToken
import com.renvaro.controller.utils.constraint.Constraint

/**
  * Provides metadata for the runtime/internal representation. In contrast to [[VariableMetadata]] additional
  * information required for the runtime, like permissions, poll rate, internal type, index, is added.
  *
  * These informations are not needed on the model level, as we do not do anything (good or bad) with the Variable,
  * but are rather relevant in the implementation.
  *
  */
case class InternalVariableMetadata[T](
                                        valueType: ValueType[T],
                                        description: String,
                                        eu: EngineeringUnit,
                                        constraint: Constraint[T],
                                        delta: Option[Seq[T]],
                                        fractionalDigits: Option[Int],
                                        validation: ValidationPolicy,
                                        historyKind: HistoryKind[T],
                                        internalType: InternalModelType[T],
                                        index: Int,
                                        persistency: Persistency,
                                        accessRights: AccessRights,
                                        minUpdateRate: Float,
                                        maxUpdateRate: Float
                                      ) extends VariableMetadata[T] {
  /* Derived attributes */
  def writeable = accessRights.isWriteable

  /**
   * True only for Persistency.PersistentInMaster; every other persistency value yields false.
   */
  def immediatePersistence = persistency == Persistency.PersistentInMaster

  /* Stubs */
  // We do not support defaults for internal variables
  override def defaultVariableValue: Option[VariableValue[T]] = None

  /**
   * Returns the singleton token object itself, satisfying the inherited member whose type is
   * exactly that object.
   */
  override def packageRestrictionProof: VariablePackageToken.type = VariablePackageToken

  /* Copy */
  override def withParams(
                           description: String,
                           eu: EngineeringUnit,
                           constraint: Constraint[T],
                           delta: Option[Seq[T]],
                           fractionalDigits: Option[Int],
                           validation: ValidationPolicy,
                           historyKind: HistoryKind[T]) =
    // The case-class copy leaves valueType, internalType, index, persistency, accessRights and
    // both update rates as they were, so changing model-level parameters never loses runtime
    // information.
    copy(
      description = description,
      eu = eu, constraint = constraint, delta = delta,
      fractionalDigits = fractionalDigits, validation = validation,
      historyKind = historyKind)
}

/**
 * Holds two apply overloads: one with defaults for every model field, one that takes those fields
 * from existing metadata.
 */
object InternalVariableMetadata {
  /**
    * Constructor, that takes the value type from the implicit scope
    */
  def apply[T: ValueType](description: String = Description,
                          eu: EngineeringUnit = EU,
                          constraint: Constraint[T] = Constraint,
                          delta: Option[Seq[T]] = Delta,
                          fractionalDigits: Option[Int] = FractionalDigits,
                          validation: ValidationPolicy = VariableMetadata.Defaults.ValidationPolicy,
                          historyKind: HistoryKind[T] = HistoryKind,
                          internalType: InternalModelType[T],
                          index: Int,
                          persistency: Persistency,
                          accessRights: AccessRights,
                          minUpdateRate: Float,
                          maxUpdateRate: Float
                         ): InternalVariableMetadata[T] =
    // The value type comes from the ValueType context bound. Only the seven model parameters
    // default to VariableMetadata.Defaults; the six runtime parameters have no defaults, so a
    // caller who leaves out any model parameter must pass the runtime ones by name.
    new InternalVariableMetadata(
      implicitly[ValueType[T]], description, eu, constraint, delta,
      fractionalDigits, validation, historyKind,
      internalType, index, persistency, accessRights, minUpdateRate, maxUpdateRate
    )

  /**
    * Contructor, that pulls information from [[VariableMetadata]]
    */
  def apply[T](metadata: VariableMetadata[T],
               internalType: InternalModelType[T],
               index: Int,
               persistency: Persistency,
               accessRights: AccessRights,
               minUpdateRate: Float,
               maxUpdateRate: Float
              )(implicit valueType: ValueType[T]): InternalVariableMetadata[T] =
    // Delegates positionally to the overload above, passing the implicit valueType on to its
    // context bound; the value type stored in metadata is not read. Any default value on the
    // source is dropped, since defaultVariableValue here is always None.
    InternalVariableMetadata(
      metadata.description, metadata.eu, metadata.constraint, metadata.delta,
      metadata.fractionalDigits, metadata.validation, metadata.historyKind,
      internalType, index, persistency, accessRights, minUpdateRate, maxUpdateRate
    )
}
