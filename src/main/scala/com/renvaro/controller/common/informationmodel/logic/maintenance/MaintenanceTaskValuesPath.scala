/*
 * Gathers, under whatever prefix resolvePath applies, the paths of a recurring maintenance task's
 * name and of its calendar and operation-cycle qualification values. It also pairs eight of them
 * with value types as TypedPaths for typed reads inside this package. The plain paths are grouped
 * so that callers can use the calendar set, the cycle set or both: allPaths puts the five basic
 * paths ahead of the four cycle paths, nine in all.
 */
package com.renvaro.controller.common.informationmodel.logic.maintenance

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.constants.device.MaintenanceQualificationElements
import com.renvaro.controller.common.informationmodel.structure.PathResolving
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.renvaro.controller.utils.unsigned.UInt
import org.joda.time.{DateTime, Duration}

trait MaintenanceTaskValuesPath extends PathResolving {

  /**
   * These final vals call resolvePath while the trait initialises, so whatever resolvePath relies
   * on must be ready before a mixing class's own fields are set.
   */
  final val ItemNamePath = resolvePath(BaseElements.ItemNameElement)
  final val CalendarEnabledPath = resolvePath(MaintenanceQualificationElements.CalendarEnabledElement)
  final val CalendarLastPath = resolvePath(MaintenanceQualificationElements.CalendarLastElement)
  final val CalendarIntervalPath = resolvePath(MaintenanceQualificationElements.CalendarIntervalElement)
  final val CalendarReminderIntervalPath = resolvePath(MaintenanceQualificationElements.CalendarReminderIntervalElement)
  final val OperationCyclesEnabledPath = resolvePath(MaintenanceQualificationElements.OperationCyclesEnabledElement)
  final val OperationCyclesLastPath = resolvePath(MaintenanceQualificationElements.OperationCyclesLastElement)
  final val OperationCyclesIntervalPath = resolvePath(MaintenanceQualificationElements.OperationCyclesIntervalElement)
  final val OperationCyclesReminderIntervalPath = resolvePath(MaintenanceQualificationElements.OperationCyclesReminderIntervalElement)

  private[maintenance] final val CalendarEnabledTypedPath = TypedPath[Boolean](CalendarEnabledPath)(ValueType.BooleanValueType)
  private[maintenance] final val CalendarLastTypedPath = TypedPath[DateTime](CalendarLastPath)(ValueType.DateTimeValueType)
  private[maintenance] final val CalendarIntervalTypedPath = TypedPath[Duration](CalendarIntervalPath)(ValueType.DurationValueType)
  /**
   * Reminder intervals are typed as sequences, so one task can hold several reminder durations,
   * while the other values are single.
   */
  private[maintenance] final val CalendarReminderIntervalTypedPath = TypedPath[Seq[Duration]](CalendarReminderIntervalPath)(ValueType.seqValueTypeOf(ValueType.DurationValueType))
  private[maintenance] final val OperationCyclesEnabledTypedPath = TypedPath[Boolean](OperationCyclesEnabledPath)(ValueType.BooleanValueType)
  private[maintenance] final val OperationCyclesLastTypedPath = TypedPath[UInt](OperationCyclesLastPath)(ValueType.UIntValueType)
  private[maintenance] final val OperationCyclesIntervalTypedPath = TypedPath[UInt](OperationCyclesIntervalPath)(ValueType.UIntValueType)
  private[maintenance] final val OperationCyclesReminderIntervalsTypedPath = TypedPath[Seq[UInt]](OperationCyclesReminderIntervalPath)(ValueType.seqValueTypeOf(ValueType.UIntValueType))

  /**
   * cyclePaths is fixed at construction, while basicPaths and allPaths are defs evaluated on each
   * call and can be overridden; an override of basicPaths also changes allPaths.
   */
  final val cyclePaths = Seq(OperationCyclesEnabledPath, OperationCyclesLastPath, OperationCyclesIntervalPath, OperationCyclesReminderIntervalPath)
  def basicPaths = Seq(ItemNamePath, CalendarEnabledPath, CalendarLastPath, CalendarIntervalPath, CalendarReminderIntervalPath)
  def allPaths = basicPaths ++ cyclePaths
}
