/*
 * Holds ChildReference constants for the child names of maintenance-monitor data. They cover a
 * wear margin, last and next dates with an interval, and total, last-maintenance and
 * next-maintenance counters for both operation time and operation cycles.
 */
package com.renvaro.controller.common.informationmodel.constants.device

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object MaintenanceMonitorElements {
  val MaintenanceInformationElement = ChildReference("MaintenanceInformation")
  val WearMarginElement = ChildReference("WearMargin")
  val LastDateElement = ChildReference("LastDate")
  val NextDateElement = ChildReference("NextDate")
  val IntervalElement = ChildReference("Interval")
  /**
   * MaintenanceQualificationElements defines a val with this same name and string, so
   * wildcard-importing both objects makes an unqualified use ambiguous and fails to compile.
   */
  val TotalOperationTimeElement = ChildReference("TotalOperationTime")
  val LastMaintenanceOperationTimeElement = ChildReference("LastMaintenanceOperationTime")
  val NextMaintenanceOperationTimeElement = ChildReference("NextMaintenanceOperationTime")
  val TotalOperationCyclesElement = ChildReference("TotalOperationCycles")
  val LastMaintenanceOperationCyclesElement = ChildReference("LastMaintenanceOperationCycles")
  val NextMaintenanceOperationCyclesElement = ChildReference("NextMaintenanceOperationCycles")
}
