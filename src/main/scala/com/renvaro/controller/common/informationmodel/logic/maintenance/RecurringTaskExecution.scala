package com.renvaro.controller.common.informationmodel.logic.maintenance

import akka.actor.ActorRef
import com.renvaro.controller.common.informationmodel.constants.device.MaintenanceQualificationElements
import com.renvaro.controller.common.informationmodel.device.MaintenanceInformationTask.CalendarLastValues
import com.renvaro.controller.common.informationmodel.events.{EventDefinition1, EventSink, Events}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.symbollists.RecurringTaskResult
import com.renvaro.controller.common.informationmodel.variables.{VariableValue, ValueType}
import com.renvaro.controller.utils.unsigned.UInt
import org.joda.time.DateTime

object RecurringTaskExecution {

  /**
   * This listener is notified on each state change: InProgress on start, then Failed or Passed on
   * completion.
   */
  trait ExecutionStateChangeListener[C <: TaskContext] {

    /**
     * newTask is the task after the change. context is the unmodified context this execution was
     * created with.
     */
    def onTaskExecutionStateChanged(newState: RecurringTaskResult.Symbol,
                                    newTask: C#TaskType,
                                    context: C,
                                    sessionData: SessionData): Unit

  }

}

/**
 * Provides methods to start, pass or fail recurring tests.
 * Creates the necessary information model writes and generates the appropriate events.
 * @param taskContext For the task that will be executed.
 * @param informationModel The [[com.renvaro.controller.common.informationmodel.InformationModel]] where task results are to be stored.
 *                         If set to None, result values will not be updated automatically.
 *                         If result values are provided by a data source (e.g. PLC) this parameter should be set to None,
 *                         because otherwise the last task results might be overridden by a late update from the data source.
 *                         If set to None, make sure to update the results in the data source manually.
 * @param onExecution Optional listener that is notified whenever the execution state of the task changes.
 * @param eventSink The event sink where generated events are to be submitted.
 * @param generateDefaultEvents When set to true, the default events for the task execution result are generated.
 *                              When set to false only the result status is updated and no events are generated.
 *                              The application can subscribe the
 *                              [[com.renvaro.controller.common.informationmodel.logic.maintenance.RecurringTaskExecution.ExecutionStateChangeListener]]
 *                              to generate different/additional events.
 * @param convertToAbsolutePath Function that converts the path to the task type that is provided in the task context
 *                              to an absolute (canonical) path.
 *                              This is required to generate the appropriate qualificationName and qualificationVersionName
 *                              fields in the default events.
 *
 * @tparam C The type of the maintenance task context.
 *
 */
case class RecurringTaskExecution[C <: TaskContext](taskContext: C,
                                                    informationModel: Option[ActorRef] = None,
                                                    onExecution: Option[RecurringTaskExecution.ExecutionStateChangeListener[C]] = None,
                                                    generateDefaultEvents: Boolean = true,
                                                    convertToAbsolutePath: C => CanonicalPath = (c:C) => c.path.canonicalized)
                                                   (implicit val eventSink: EventSink) {

  /**
   * Starts the task.
   * Generates the recurringTaskExecutionStarted event.
   * Sets the state to [[RecurringTaskResult]].InProgress. 
   * @param sessionData Session data for the write requests to the information model.
   *                    The subject id is also used for user identification in the generated events.
   * @return The updated task according to the new state.
   */
  def startTask(sessionData: SessionData): C#TaskType = {
    // Only contexts that provide a last result get InProgress written and set on the copy.
    // Otherwise the task is returned unchanged, but the event and the listener below still fire.
    val startedTask = if(taskContext.providesLastResult) {
      // The tell is fire-and-forget, so no reply is awaited. The returned task shows the intended
      // state, not a confirmed write.
      informationModel.foreach(_ ! AddressedV2(taskContext.path / MaintenanceQualificationElements.LastResultElement, sessionData, Write(VariableValue(RecurringTaskResult.InProgress)(RecurringTaskResult.ValueType))))
      taskContext.copyTask(lastResult = Some(RecurringTaskResult.InProgress))
    } else {
      taskContext.task
    }

    // When default events are off, only the state update and the listener remain. The listener can
    // then submit its own events.
    if(generateDefaultEvents) {
      Events.recurringTaskExecutionStarted(
        taskContext.task.itemName,
        convertToAbsolutePath(taskContext),
        Some(sessionData.subjectId)).submit()
    }

    onExecution.foreach(_.onTaskExecutionStateChanged(RecurringTaskResult.InProgress, startedTask, taskContext, sessionData))
    startedTask
  }

  /**
   * Fails the task.
   * Generates the recurringTaskExecutionFailed event.
   * Sets the state to [[RecurringTaskResult]].Failed.
   * @param sessionData Session data for the write requests to the information model.
   *                    The subject id is also used for user identification in the generated events.
   * @param calendarLast For setting the calendarLast task value. Defaults to the current time.
   * @param operationCyclesLast When this value is set (trend operation mode) the operationCyclesLast value will
   *                            also be set with this call.
   * @return The updated task according to the new state.
   */
  def failTask(sessionData: SessionData,
               calendarLast: DateTime = CalendarLastValues.now,
               operationCyclesLast: Option[UInt] = None): C#TaskType = {
    // No listener gives None, and then updateCompletedTask skips the callback. Otherwise the
    // closure fixes the Failed state and this sessionData.
    updateCompletedTask(
      sessionData,
      RecurringTaskResult.Failed,
      onExecution.map(e => (task: C#TaskType, context: C) => e.onTaskExecutionStateChanged(RecurringTaskResult.Failed, task, context, sessionData)),
      Events.recurringTaskExecutionFailed,
      CalendarLastValues.on(calendarLast),
      operationCyclesLast)
  }

  /**
   * Passes the task.
   * Generates the recurringTaskExecutionPassed event.
   * Sets the state to [[RecurringTaskResult]].Passed.
   * @param sessionData Session data for the write requests to the information model.
   *                    The subject id is also used for user identification in the generated events.
   * @param calendarLast For setting the calendarLast task value. Defaults to the current time.
   * @param operationCyclesLast When this value is set (trend operation mode) the operationCyclesLast value will
   *                            also be set with this call.
   * @return The updated task according to the new state.
   */
  def passTask(sessionData: SessionData,
               calendarLast: DateTime = CalendarLastValues.now,
               operationCyclesLast: Option[UInt] = None): C#TaskType = {
    // No listener gives None, and then updateCompletedTask skips the callback. Otherwise the
    // closure fixes the Passed state and this sessionData.
    updateCompletedTask(
      sessionData,
      RecurringTaskResult.Passed,
      onExecution.map(e => (task: C#TaskType, context: C) => e.onTaskExecutionStateChanged(RecurringTaskResult.Passed, task, context, sessionData)),
      Events.recurringTaskExecutionPassed,
      CalendarLastValues.on(calendarLast),
      operationCyclesLast
    )
  }

  /**
   * This helper is shared by failTask and passTask, which differ only in result, callback and
   * event.
   */
  private[this] def updateCompletedTask(sessionData: SessionData,
                                        result: RecurringTaskResult.Symbol,
                                        onExecuted: Option[(C#TaskType, C) => Unit], event: EventDefinition1[String],
                                        calendarLast: DateTime,
                                        operationCyclesLast: Option[UInt]): C#TaskType = {
    // The operationCyclesLastOpt argument is passed only when a value is given, so a None never
    // reaches copyTask.
    val updatedTask = if(operationCyclesLast.isDefined) {
      taskContext.copyTask(calendarLastOpt = Some(calendarLast), operationCyclesLastOpt = operationCyclesLast, lastResult = Some(result))
    } else {
      taskContext.copyTask(calendarLastOpt = Some(calendarLast), lastResult = Some(result))
    }

    // All result writes go in one WriteMultiple message. With no information model nothing is
    // sent, yet the updated task is still returned.
    informationModel.foreach(_ ! WriteMultiple(resultWrites(sessionData,result,calendarLast,operationCyclesLast)))

    if(generateDefaultEvents) {
      event(
        taskContext.task.itemName,
        convertToAbsolutePath(taskContext),
        Some(sessionData.subjectId)).submit()
    }

    // The listener runs last, after the writes are sent and the default event is submitted. It
    // gets the updated task together with the original context.
    onExecuted.foreach(_(updatedTask,taskContext))
    updatedTask
  }

  private[this] def resultWrites(sessionData: SessionData,
                  result: RecurringTaskResult.Symbol,
                  calendarLast: DateTime,
                  operationCyclesLast: Option[UInt]): Seq[AddressedV2[Write[_]]] = {
    val calendarLastWrite = AddressedV2(
      taskContext.path / MaintenanceQualificationElements.CalendarLastElement,
      sessionData,
      Write(VariableValue(calendarLast)(ValueType.DateTimeValueType)))

    // Converting the Option to a Seq yields zero or one write, so the combined list needs no
    // branching.
    val operationCyclesLastWrite = operationCyclesLast.map { ocl =>
      AddressedV2(
      taskContext.path / MaintenanceQualificationElements.OperationCyclesLastElement,
      sessionData,
      Write(VariableValue(ocl)(ValueType.UIntValueType)))}.toSeq

    // The last result is written only when the context provides one, although updatedTask always
    // carries it.
    val lastResultWrite = if(taskContext.providesLastResult) {
      Seq(AddressedV2(taskContext.path / MaintenanceQualificationElements.LastResultElement, sessionData, Write(VariableValue(result)(RecurringTaskResult.ValueType))))
    } else {
      Seq.empty
    }

    // Writes go in this order: lastResult, then operationCyclesLast, then calendarLast. With both
    // options present there are 3 writes. With neither there is just 1, the calendarLast write.
    lastResultWrite ++ operationCyclesLastWrite :+ calendarLastWrite
  }

}
