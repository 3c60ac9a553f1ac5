/*
 * Resolves the value paths of a preventive maintenance task from basePath: a margin and four
 * operation-time values (enabled flag, last time, interval, reminder intervals). The typed
 * variants pair each operation-time path with its value type, and allPaths adds these paths to
 * those the parent trait lists.
 */
package com.renvaro.controller.common.informationmodel.logic.maintenance

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants.device.MaintenanceQualificationElements
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.variables.ValueType.{seqValueTypeOf, DurationValueType, BooleanValueType}
import org.joda.time.Duration

class PreventiveMaintenanceValuesPath(override val basePath: Path) extends MaintenanceTaskValuesPath {

  import MaintenanceQualificationElements._

  final val MarginPath = resolvePath(MarginElement)

  final val OperationTimeEnabledPath           : CanonicalPath = resolvePath(OperationTimeEnabledElement)
  final val OperationTimeLastPath              : CanonicalPath = resolvePath(OperationTimeLastElement)
  final val OperationTimeIntervalPath          : CanonicalPath = resolvePath(OperationTimeIntervalElement)
  final val OperationTimeReminderIntervalPath  : CanonicalPath = resolvePath(OperationTimeReminderIntervalElement)

  /**
   * Package-private typed paths bind Boolean, Duration and Seq[Duration] value types to the
   * canonical paths above.
   */
  private[maintenance] final val OperationTimeEnabledTypedPath: TypedPath[Boolean] = TypedPath(OperationTimeEnabledPath)(BooleanValueType)
  private[maintenance] final val OperationTimeLastTypedPath: TypedPath[Duration] = TypedPath(OperationTimeLastPath)(DurationValueType)
  private[maintenance] final val OperationTimeIntervalTypedPath: TypedPath[Duration] = TypedPath(OperationTimeIntervalPath)(DurationValueType)
  private[maintenance] final val OperationTimeReminderIntervalsTypedPath:
    TypedPath[Seq[Duration]] = TypedPath(OperationTimeReminderIntervalPath)(seqValueTypeOf(DurationValueType))

  final val operationTimePaths = Seq(OperationTimeEnabledPath, OperationTimeLastPath, OperationTimeIntervalPath, OperationTimeReminderIntervalPath)

  /**
   * Because ++ binds tighter than :+, the order is parent paths, then the four operation-time
   * paths as declared, then MarginPath last.
   */
  override def allPaths =
    super.allPaths ++ operationTimePaths :+ MarginPath

}
