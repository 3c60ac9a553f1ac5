/*
 * Builds IMaccess.Value wrappers around VariableMetadata for several kinds of variable, each
 * factory fixing the writeable flag, persistence, history kind and validation policy. Callers then
 * refine the metadata of a Value through Monocle lenses that compose valueMetaLens with the field
 * lenses from VariableMetadataLenses. The implicit ops class applies those lenses, so each
 * with-method returns a new Value built from updated metadata.
 */
package com.valsavel.bpc.hal.access

import com.renvaro.controller.common.informationmodel.optics.VariableMetadataLenses._
import com.renvaro.controller.common.informationmodel.variables.VariableMetadata.Defaults
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.common.informationmodel.{EngineeringUnit, ValueConfig}
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Value
import com.renvaro.controller.utils.constraint._
import monocle.Lens

//noinspection TypeAnnotation
object ValueAccess {

  /**
   * Externally writeable variable that validates with ClampingPolicy; readOnly below differs only
   * in setting writeable to false.
   */
  def writeable[T : ValueType](description: String,
                 immediatePersistence: Boolean,
                 historyKind: HistoryKind[T]): Value[T] =
    IMaccess.Value(
      VariableMetadata[T](
        description = description,
        immediatePersistence = immediatePersistence,
        writeable = true,
        historyKind = historyKind,
        validation = ClampingPolicy
      ))

  def readOnly[T: ValueType](description: String,
               immediatePersistence: Boolean,
               historyKind: HistoryKind[T]): Value[T] =
    IMaccess.Value(
      VariableMetadata[T](
        description = description,
        immediatePersistence = immediatePersistence,
        writeable = false,
        historyKind = historyKind,
        validation = ClampingPolicy
      ))

  /**
   * No constraint (Void), no history, never persisted immediately and never writeable; validation
   * uses RejectionPolicy instead of the clamping used by writeable and readOnly.
   */
  def constant[T: ValueType](description: String): Value[T] =
    IMaccess.Value(
      VariableMetadata[T](
        description = description,
        constraint = Void,
        immediatePersistence = false,
        writeable = false,
        historyKind = WithoutHistory,
        validation = RejectionPolicy
      ))

  /**
   * Constraint and validation are left to the VariableMetadata defaults. historyKind comes before
   * immediatePersistence here, the reverse of writeable and readOnly, so positional calls must
   * follow this order.
   */
  def calculated[T: ValueType](description: String,
                 historyKind: HistoryKind[T],
                 immediatePersistence: Boolean): Value[T] =
    IMaccess.Value(
      VariableMetadata[T](
        description = description,
        immediatePersistence = immediatePersistence,
        writeable = false,
        historyKind = historyKind
      ))

  /**
   * Writeable but not immediately persisted, with the default history kind.
   */
  def eeprom[T: ValueType](description: String): Value[T] =
    IMaccess.Value(
      VariableMetadata[T](
        description = description,
        immediatePersistence = false,
        writeable = true,
        historyKind = Defaults.HistoryKind
      ))

  /**
   * Always immediately persisted; writeable only when externallyWriteable is true; defaultOpt
   * becomes the default variable value and stays None unless given.
   */
  def persisted[T: ValueType](description: String,
                defaultOpt: Option[VariableValue[T]] = None,
                externallyWriteable: Boolean = false): Value[T] =
    IMaccess.Value(
      VariableMetadata[T](
        description = description,
        immediatePersistence = true,
        historyKind = Defaults.HistoryKind,
        defaultVariableValue = defaultOpt,
        writeable = externallyWriteable
      ))

  // lenses
  def valueMetaLens[T] = Lens[IMaccess.Value[T], VariableMetadata[T]](_.variableMetadata)(vm => _ => IMaccess.Value(vm))
  /**
   * Each of these lenses reaches one metadata field of a Value through valueMetaLens.
   */
  def valueMetaDigitsLens[T] = valueMetaLens[T] composeLens fractionalDigits
  def valueMetaEULens[T] = valueMetaLens[T] composeLens eu
  def valueMetaConstraintLens[T] = valueMetaLens[T] composeLens constraint
  def valueMetaDeltaLens[T] = valueMetaLens[T] composeLens delta

  implicit class ValueAccessOps[T](private val value: Value[T]) extends AnyVal {

    def withEU(eu: EngineeringUnit) =
      valueMetaEULens[T].set(eu)(value)

    def withFractionalDigits(digits: Int) =
      // The digit count is wrapped in Some, so 2 is stored as Some(2).
      valueMetaDigitsLens[T].set(Some(digits))(value)

    def withRange(range: ValueRange[T]) =
      valueMetaConstraintLens[T].set(range)(value)

    def withDelta(delta: Option[Seq[T]]) =
      valueMetaDeltaLens[T].set(delta)(value)

    /**
     * Sets unit, range, digits and delta in one withParams call rather than through four lens
     * updates; digits are wrapped in Some as in withFractionalDigits.
     */
    def withValueConfig(config: ValueConfig[T]) = {
      val vm: VariableMetadata[T] = value.variableMetadata
      value.withVariableMetadata(vm.withParams(eu = config.eu, constraint = config.range, fractionalDigits = Some(config.fractionalDigits), delta= config.delta))
    }
  }
}
