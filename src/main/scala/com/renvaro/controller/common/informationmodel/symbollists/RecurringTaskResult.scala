package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
  * SymbolList: RecurringTaskResult
  *
  * The defined enumeration values shall have the semantic meaning as described in the following table:
  * ============ ====================================================================
  * Name         Description
  * ============ ====================================================================
  * NoResult     A result has not yet been generated.
  * InProgress   The associated task is currently in progress.
  * Failed       The component failed to meet the requirements of the procedure.
  * Passed       The component passed the requirements of the procedure.
  * ============ ====================================================================
  */
object RecurringTaskResult extends SymbolList {
  override val uniqueName = "common.RecurringTaskResult"

  /**
   * NoResult means the task has never produced a result, and InProgress marks a run under way. A
   * finished run is either Failed or Passed.
   */
  val NoResult = Symbol("NoResult", "A result has not yet been generated.")
  val InProgress = Symbol("InProgress", "The associated task is currently in progress.")
  val Failed = Symbol("Failed", "The component failed to meet the requirements of the procedure.")
  val Passed = Symbol("Passed", "The component passed the requirements of the procedure.")
}
