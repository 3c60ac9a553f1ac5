/*
 * Builds VariableMetadata for four kinds of variable. Each factory fills the same positional
 * argument list from the shared values in VariableMetadata.Defaults and varies only the
 * constraint, persistence flag, value policy, writeable flag and history kind. Only writeable sets
 * writeable to true and uses ClampingPolicy, so the other three produce read-only metadata. Every
 * factory passes None as the last argument, and the methods share no state, so they can be called
 * in any order.
 */
package com.renvaro.controller.common.informationmodel.imaccess

import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.constraint.Void

object VariableMetaDataDefaults {
  import VariableMetadata.Defaults._

  /**
   * Callers choose persistence and history, while EU, constraint, delta and fractional digits come
   * from the defaults. Arguments go by position, so they must stay in VariableMetadata's parameter
   * order, especially the two Booleans.
   */
  def writeable[T: ValueType](description: String,
            immediatePersistence: Boolean,
            historyKind: HistoryKind[T]) = VariableMetadata[T](description,
                                                               EU,
                                                               Constraint,
                                                               Delta,
                                                               FractionalDigits,
                                                               immediatePersistence,
                                                               ClampingPolicy,
                                                               writeable = true,
                                                               historyKind,
                                                               None)

  /**
   * Swaps the default Constraint for Void and uses RejectionPolicy. It never keeps history or
   * persists immediately, so only the description varies between calls.
   */
  def constant[T: ValueType](description: String) = VariableMetadata[T](description,
                                                                        EU,
                                                                        Void,
                                                                        Delta,
                                                                        FractionalDigits,
                                                                        immediatePersistence = false,
                                                                        RejectionPolicy,
                                                                        writeable            = false,
                                                                        WithoutHistory,
                                                                        None)

  /**
   * Takes historyKind before immediatePersistence, the reverse of writeable, so callers must mind
   * the order. T is inferred for VariableMetadata here rather than given explicitly.
   */
  def copyFromIIM[T: ValueType](description: String,
                    historyKind: HistoryKind[T],
                    immediatePersistence: Boolean) =
    VariableMetadata(description,
                     EU,
                     Constraint,
                     Delta,
                     FractionalDigits,
                     immediatePersistence,
                     ValidationPolicy,
                     writeable            = false,
                     historyKind,
                     None)

  /**
   * Read-only without history or immediate persistence, like constant, but keeps the default
   * Constraint and uses ValidationPolicy.
   */
  def calculated[T: ValueType](description: String) = VariableMetadata[T](description,
                                                                          EU,
                                                                          Constraint,
                                                                          Delta,
                                                                          FractionalDigits,
                                                                          immediatePersistence = false,
                                                                          ValidationPolicy,
                                                                          writeable            = false,
                                                                          WithoutHistory,
                                                                          None)

}
