package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
  * SymbolList: QualificationStatus
  *
  * The defined enumeration values shall have the semantic meaning as described in the following table:
  * ============= ===================================================================================
  * Name          Description
  * ============= ===================================================================================
  * Disabled      Qualification is not tracked for the device. This is the case if no auto-disqualification is configured.
  * NotQualified  Device has not been qualified. This is not a problematic state.
  * Qualified     Device is qualified.
  * Disqualified  Device has been disqualified. This is a problematic state and SHOULD affect the AggregateAlarmState of all associated Units.
  * ============= ===================================================================================
  */
object QualificationStatus extends SymbolList {
  override def uniqueName: String = "common.QualificationStatus"

  /**
   * Disabled means qualification is not tracked at all, because no auto-disqualification is
   * configured; it is not the same as NotQualified.
   */
  val Disabled = Symbol("Disabled", "Qualification is not tracked for the device. This is the case if no auto-disqualification is configured.")
  val NotQualified = Symbol("NotQualified", "Device has not been qualified. This is not a problematic state.")
  val Qualified = Symbol("Qualified", "Device is qualified.")
  /**
   * Disqualified is the only problematic state here and should raise the AggregateAlarmState of
   * associated Units; NotQualified should not.
   */
  val Disqualified = Symbol("Disqualified", "Device has been disqualified. This is a problematic state and SHOULD affect the AggregateAlarmState of all associated Units.")
}
