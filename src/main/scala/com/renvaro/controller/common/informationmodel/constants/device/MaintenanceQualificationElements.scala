/*
 * Collects ChildReference constants for the child names of maintenance and qualification settings.
 * They cover qualified status and the disqualification switches, lists of recurring tasks and
 * preventive maintenances, and per-task scheduling by calendar, operation cycles and operation
 * time.
 */
package com.renvaro.controller.common.informationmodel.constants.device

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object MaintenanceQualificationElements {
  val MaintenanceAndQualificationElement = ChildReference("MaintenanceAndQualification")
  val QualifiedStatusElement = ChildReference("QualifiedStatus")
  val DisqualifyAfterSWChangeElement = ChildReference("DisqualifyAfterSWChange")
  val DisqualifyAfterHWChangeElement = ChildReference("DisqualifyAfterHWChange")
  val DisqualifyOnLowDeviceHealthElement = ChildReference("DisqualifyOnLowDeviceHealth")
  val KeyRecurringTasksElement = ChildReference("KeyRecurringTasks")
  val KeyPreventiveMaintenancesElement = ChildReference("KeyPreventiveMaintenances")
  val SupportsDeviceCyclesElement = ChildReference("SupportsDeviceCycles")
  /**
   * CycleName and CyclesName are two distinct strings that differ by one letter, and each val
   * passes its string unchanged, so the two must not be merged or swapped.
   */
  val CycleNameElement = ChildReference("CycleName")
  val CyclesNameElement = ChildReference("CyclesName")
  val CustomRecurringTasksElement = ChildReference("CustomRecurringTasks")
  val VendorRecurringTasksElement = ChildReference("VendorRecurringTasks")
  val PreventiveMaintenanceElement = ChildReference("PreventiveMaintenance")
  val MarginElement = ChildReference("Margin")
  /**
   * Calendar, OperationCycles and OperationTime each get the same four suffixes: Enabled, Last,
   * Interval and ReminderInterval. The OperationTime set appears further down, after the result
   * and procedure flags.
   */
  val CalendarEnabledElement = ChildReference("CalendarEnabled")
  val CalendarLastElement = ChildReference("CalendarLast")
  val CalendarIntervalElement = ChildReference("CalendarInterval")
  val CalendarReminderIntervalElement = ChildReference("CalendarReminderInterval")
  val OperationCyclesEnabledElement = ChildReference("OperationCyclesEnabled")
  val OperationCyclesLastElement = ChildReference("OperationCyclesLast")
  val OperationCyclesIntervalElement = ChildReference("OperationCyclesInterval")
  val OperationCyclesReminderIntervalElement = ChildReference("OperationCyclesReminderInterval")
  val LastResultElement = ChildReference("LastResult")
  val AffectsQualificationElement = ChildReference("AffectsQualification")
  val IsAssistedProcedureElement = ChildReference("IsAssistedProcedure")
  val IsOfferedByValsavelElement = ChildReference("IsOfferedByValsavel")
  val OperationTimeEnabledElement = ChildReference("OperationTimeEnabled")
  val OperationTimeLastElement = ChildReference("OperationTimeLast")
  val OperationTimeIntervalElement = ChildReference("OperationTimeInterval")
  val OperationTimeReminderIntervalElement = ChildReference("OperationTimeReminderInterval")
  val ServiceInformationElement = ChildReference("ServiceInformation")
  /**
   * These two repeat the names and strings of vals in MaintenanceMonitorElements, so code that
   * wildcard-imports both objects must qualify them by object name to avoid an ambiguity error.
   */
  val TotalOperationTimeElement = ChildReference("TotalOperationTime")
  val TotalOperationCyclesElement = ChildReference("TotalOperationCycles")
  val RecurringTasksSettingElement = ChildReference("RecurringTasksSetting")
  val AffectQualificationTaskElement = ChildReference("AffectQualificationTask")
  val YearlyMaintenanceElement = ChildReference("YearlyMaintenance")
}
