/*
 * Symbol list keyed "common.InspectionState". Like Limit, it passes a description to the
 * SymbolList constructor. Its symbols cover an unknown state, a running inspection, a failed or
 * passed outcome, and an overdue maintenance.
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object InspectionState extends SymbolList("The current inspection state (an inspection is part of every scheduled maintenance).") {
  override val uniqueName: String = "common.InspectionState"

  val Unknown = Symbol("Unknown", "The current state is unknown.")
  val InProgress = Symbol("InProgress", "The associated procedure is currently in progress.")
  val Failed = Symbol("Failed", "The component failed to meet the requirements of the procedure.")
  val Passed = Symbol("Passed", "The component passed the requirements of the procedure.")
  val Expired = Symbol("Expired", "The next scheduled maintenance is overdue.")
}
