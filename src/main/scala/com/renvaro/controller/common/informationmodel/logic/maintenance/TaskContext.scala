/*
 * Pairs a maintenance task with its path so callers can rebuild either a recurring or a simple
 * task through one copyTask call. TaskType fixes the concrete result type, and providesLastResult
 * decides whether a last result can be carried over.
 */
package com.renvaro.controller.common.informationmodel.logic.maintenance

import com.renvaro.controller.common.informationmodel.device.{RecurringTask, SimpleTask, Task}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.RecurringTaskResult
import com.renvaro.controller.utils.unsigned.UInt
import org.joda.time.DateTime

trait TaskContext {
  type TaskType <: Task
  def path: Path
  def task: TaskType

  def copyTask(
    itemName: String = task.itemName,
    calendarLastOpt: Option[DateTime] = task.calendarLastOpt,
    operationCyclesLastOpt: Option[UInt] = task.operationCyclesLastOpt,
    lastResult: Option[RecurringTaskResult.Symbol] = None
  ): TaskType

  def providesLastResult: Boolean
}

trait RecurringTaskContext extends TaskContext {
  type TaskType = RecurringTask
  def path: Path
  def task: RecurringTask

  def copyTask(
    itemName: String = task.itemName,
    calendarLastOpt: Option[DateTime] = task.calendarLastOpt,
    operationCyclesLastOpt: Option[UInt] = task.operationCyclesLastOpt,
    lastResult: Option[RecurringTaskResult.Symbol] = task.lastResult): RecurringTask = {
    val updatedTask = task.copy(itemName = itemName,
                                calendarLastOpt = calendarLastOpt,
                                operationCyclesLastOpt = operationCyclesLastOpt)
    // A passed result replaces the stored one only when the task already had a result; a task
    // whose lastResult is None keeps None even if Some(result) is given.
    if (providesLastResult && lastResult.isDefined) updatedTask.copy(lastResult = lastResult)
    else updatedTask
  }

  def providesLastResult = task.lastResult.isDefined
}

case class SimpleTaskContext(path: Path, task: SimpleTask, providesLastResult: Boolean) extends TaskContext {
  type TaskType = SimpleTask

  /**
   * The lastResult argument has no effect here; only name, calendar and operation-cycle values are
   * copied.
   */
  def copyTask(
    itemName: String = task.itemName,
    calendarLastOpt: Option[DateTime] = task.calendarLastOpt,
    operationCyclesLastOpt: Option[UInt] = task.operationCyclesLastOpt,
    lastResult: Option[RecurringTaskResult.Symbol] = None
  ): SimpleTask = task.copy(itemName = itemName,
    calendarLastOpt = calendarLastOpt,
    operationCyclesLastOpt = operationCyclesLastOpt)
}
