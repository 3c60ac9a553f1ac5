/*
 * Declares ChildReference constants that name component-related elements, each wrapping a fixed
 * literal string.
 */
package com.renvaro.controller.common.informationmodel.constants.device

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object ComponentElements {
  val TypeIdElement = ChildReference("TypeId")
  val OperationalReadinessElement = ChildReference("OperationalReadiness")
  val AggregateOperationalReadinessElement = ChildReference("AggregateOperationalReadiness")
  val KeyAggregateOperationalReadinessElement = ChildReference("KeyAggregateOperationalReadiness")
  val RegistrationNumberElement = ChildReference("RegistrationNumber")
  val DocumentsElement = ChildReference("Documents")
  val AiModuleElement = ChildReference("AiModule")
  /**
   * The val is spelled AIController, but the wrapped string is "AiControllerModule". Only the
   * string goes into the reference.
   */
  val AIControllerModuleElement = ChildReference("AiControllerModule")
  /**
   * MainPcbElement and PcbaElement wrap the upper-case strings "MainPCB" and "PCBA", not the
   * spellings of their val names.
   */
  val MainPcbElement = ChildReference("MainPCB")
  val PcbaElement = ChildReference("PCBA")
  val TouchElement = ChildReference("Touch")
  val PSoCElement = ChildReference("PSoC")
  val BuzzerElement = ChildReference("Buzzer")
}
