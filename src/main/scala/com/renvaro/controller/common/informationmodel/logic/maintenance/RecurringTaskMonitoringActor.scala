/*
 * Watches one recurring maintenance task through an Akka FSM. It subscribes to the task's
 * variables, builds a RecurringTaskCache from the first responses, optionally subscribes to a
 * total operation cycles counter, and restores earlier calendar overdue states by querying past
 * events. After that it re-evaluates the calendar and cycles due states whenever values change or
 * a one-minute ticker fires. Due-state changes submit overdue and reminder events, and a task that
 * affects qualification writes Disqualified to the device's qualified status when an interval is
 * overdue or the last result failed. The overdue states live in mutable vars on the FSM data, so
 * every replacement of the data copies them across.
 */
package com.renvaro.controller.common.informationmodel.logic.maintenance

import akka.actor._
import com.renvaro.controller.common.informationmodel.constants.device.MaintenanceQualificationElements._
import com.renvaro.controller.common.informationmodel.device.MaintenanceInformationTask.DueState
import com.renvaro.controller.common.informationmodel.events.Events.{recurringTaskCalendarIntervalOverdue, recurringTaskCalendarReminderIntervalOverdue, recurringTaskOperationCyclesIntervalOverdue, recurringTaskOperationCyclesReminderIntervalOverdue}
import com.renvaro.controller.common.informationmodel.events.query.{Equals, EventFieldComparison, EventFields, GreaterThan}
import com.renvaro.controller.common.informationmodel.events.{EventQuery, EventQueryResult, EventSink}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.PathElement._
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ParentReference, Path, PathResolving}
import com.renvaro.controller.common.informationmodel.symbollists.QualificationStatus.Disqualified
import com.renvaro.controller.common.informationmodel.symbollists.RecurringTaskResult
import com.renvaro.controller.common.informationmodel.variables.{ValueOnly, VariableValue}
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.time._
import com.renvaro.controller.utils.unsigned._
import org.joda.time.{Period, PeriodType}

import scala.concurrent.duration._
import scala.language.postfixOps

/**
 * The constructor is private to the companion, so instances come from props. qualificationSupport
 * names the device whose qualified status may be written. cyclesSupport enables cycle tracking and
 * also supplies the plural name used in cycle events.
 */
protected[maintenance] class RecurringTaskMonitoringActor private[RecurringTaskMonitoringActor](val informationModelRoot: ActorRef,
                                                          val basePath: Path,
                                                          qualificationSupport: Option[CanonicalPath],
                                                          cyclesSupport: Option[CycleNames])
                                                         (implicit eventSink: EventSink)
  extends FSM[RecurringTaskMonitoringActor.State, RecurringTaskMonitoringActor.Data] with Stash with AkkaLogging with PathResolving {

  import RecurringTaskMonitoringActor._

  /**
   * Self-sent message scheduled by startTicker; the Monitoring state re-evaluates the calendar due
   * state on each one.
   */
  private[this] object Tick

  /**
   * Used as both the initial delay and the repeat interval, so the first tick comes one minute
   * after every restart of the ticker.
   */
  private[this] val tickInterval = 1 minute

  // TODO add this utility to scheduler
  private[this] var tickerScheduler: Option[Cancellable] = None

  /**
   * Concrete paths of the task's variables below basePath. They are shared by the preStart
   * subscriptions, both builders and the change events generator.
   */
  private[this] val recurringTaskValuesPath = new RecurringTaskValuesPath(basePath)

  /**
   * Called from updateTask with the old cache, the new cache and the differing values.
   */
  private[this] val rtEventsGenerator = RecurringTaskChangeEventsGenerator(recurringTaskValuesPath, cyclesSupport)

  /**
   * The counter sits two levels above basePath. The capitalized name makes it a stable identifier,
   * so the Event patterns below compare an incoming path against this value instead of binding a
   * new variable.
   */
  private[this] val TotalOperationCyclesPath =
    resolvePath(ParentReference / ParentReference / ServiceInformationElement / TotalOperationCyclesElement)

  /**
   * Defined only with qualification support; disqualify writes here, so with None no
   * disqualification is written.
   */
  private[this] val QualifiedStatusPath = qualificationSupport.map {
    (devicePath: CanonicalPath) =>
      (devicePath / MaintenanceAndQualificationElement / QualifiedStatusElement).canonicalized
  }

  private[this] def isQualified = qualificationSupport.isDefined

  // Collection of the first values starts in a builder built with the same flags that preStart
  // uses to choose its subscriptions; the overdue states begin at the Data default of Idle.
  startWith(State.InitializingRecurringTask,
    new Data.InitializingWithBuilder(RecurringTaskCache.builderV2(recurringTaskValuesPath, cyclesSupport.isDefined, isQualified)))

  when(State.InitializingRecurringTask) {
    // The subscription's initial responses are Changed messages without an old value. Each one
    // feeds the builder, missing paths are recorded through notFound, and any other response is
    // only logged.
    case Event(changedMultiple: ChangedMultiple, data: Data.InitializingWithBuilder) =>
      import data.builder
      changedMultiple.responses.foreach {
        case Changed(path, None, newValue: VariableValue[_]) => builder.withParameter(path, newValue)
        case pathNotFound: PathNotFound => builder.notFound(pathNotFound)
        case response => logger.warn("Unexpected Changed message: " + response)
      }
      // Once every expected value is known, a task with cycle support first waits for the counter.
      // The overdue vars are copied because a new data object starts with the Idle defaults.
      if (builder.isInitialized && cyclesSupport.isDefined) {
        val newData = new Data.InitializingWithRecurringTask(builder.create())
        newData.calendarOverdueState = data.calendarOverdueState
        newData.cyclesOverdueState = data.cyclesOverdueState
        goto(State.InitializingCycles) using newData
      } else if (builder.isInitialized) {
        // Without cycle support, the actor skips InitializingCycles and continues directly to the
        // history check or to Monitoring.
        gotoWithoutCycles(data)
      } else {
        // Not every value is known yet, so later ChangedMultiple messages keep filling the same
        // builder.
        stay
      }
  }

  when(State.InitializingCycles) {
    // The first notification of the counter subscription has no old value; it supplies the
    // starting total. Stashed task changes are released so they are handled in the state that
    // follows.
    case Event(Changed(TotalOperationCyclesPath, None, ValueOnly(totalOperationCycles: UInt)),
    previousData: Data.InitializingWithRecurringTask) =>
      unstashAll()
      gotoWithCycles(previousData, totalOperationCycles)

    // Task changes that arrive before the counter value are stashed, because no MonitoringTaskData
    // exists yet to evaluate them.
    case Event(_: ChangedMultiple, _) =>
      stash()
      stay()
  }

  when(State.InitializingOverdueStates) {
    // Replies are matched to the queries recorded in onTransition. A past reminder event sets
    // ReminderOverdue only if the interval reply hasn't already set IntervalOverdue, so the two
    // replies may arrive in either order without the stronger state being lost.
    case Event(result: EventQueryResult, data: Data.MonitoringTaskData)
      if data.calendarReminderIntervalOverdueQuery.contains(result.query) =>
      if (result.events.nonEmpty && data.calendarOverdueState != DueState.IntervalOverdue)
        data.calendarOverdueState = DueState.ReminderOverdue
      // Clearing the answered query lets the other case tell whether it was the last one
      // outstanding. When only one query was sent, the other field is None from the start and a
      // single reply is enough to reach Monitoring.
      data.calendarReminderIntervalOverdueQuery = None
      if (data.calendarIntervalOverdueQuery.isEmpty) {
        unstashAll()
        goto(State.Monitoring)
      } else {
        stay
      }

    case Event(result: EventQueryResult, data: Data.MonitoringTaskData)
      if data.calendarIntervalOverdueQuery.contains(result.query) =>
      // A past interval overdue event always overrides any reminder state.
      if (result.events.nonEmpty)
        data.calendarOverdueState = DueState.IntervalOverdue
      data.calendarIntervalOverdueQuery = None
      if (data.calendarReminderIntervalOverdueQuery.isEmpty) {
        unstashAll()
        goto(State.Monitoring)
      } else {
        stay
      }

    case Event(_: ChangedMultiple, _) =>
      stash()
      stay()
  }

  when(State.Monitoring) {
    // The evaluator may already update the overdue states on data and submit events before the
    // ticker and qualification handling below.
    case Event(changedMultiple: ChangedMultiple, data: Data.MonitoringTaskData) =>
      val newTask = data.evaluateTaskChanges(changedMultiple.responses)
      val isNewCalendarEnabled = newTask.enabled && newTask.calendarEnabled
      val isOldCalendarEnabled = data.recurringTask.enabled && data.recurringTask.calendarEnabled
      // The ticker is restarted whenever the calendar part is enabled. It is stopped only when the
      // calendar part has just become disabled: enabled to disabled stops it, while disabled to
      // disabled does nothing.
      if (isNewCalendarEnabled) {
        startTicker()
      } else if (isNewCalendarEnabled ^ isOldCalendarEnabled) {
        stopTicker()
      }
      // Qualification is rechecked only for an enabled task that affects qualification, and only
      // when enabled, affectsQualification, the last result, or the last calendar or cycles
      // execution differs from the previous cache.
      if (newTask.enabled && newTask.affectsQualification) {
        // Either this recurring task caused a disqualification, or it doesn't (anymore)
        val unchanged =
          !(newTask.enabled ^ data.recurringTask.enabled) && !(newTask.affectsQualification ^ data.recurringTask.affectsQualification) &&
            newTask.lastResult == data.recurringTask.lastResult && newTask.calendarLastOpt == data.recurringTask.calendarLastOpt &&
            newTask.operationCyclesLastOpt == data.recurringTask.operationCyclesLastOpt
        if (!unchanged) {
          // Disqualifies when either interval is overdue or the new last result is Failed. The
          // overdue states read here may just have been set by evaluateTaskChanges.
          if (data.cyclesOverdueState == DueState.IntervalOverdue ||
            (data.calendarOverdueState == DueState.IntervalOverdue || newTask.lastResult.contains(RecurringTaskResult.Failed))) {
            disqualify()
          }
        }
      }
      // copyTask keeps the overdue vars, which a plain case class copy would reset to Idle.
      stay using data.copyTask(newTask)

    // Matches only a real change of the counter with TaskWithCycles data: there must be an old
    // value and it must differ, so the initial subscription message without an old value is not
    // handled here.
    case Event(Changed(TotalOperationCyclesPath, Some(ValueOnly(oldCycles: UInt)), ValueOnly(newTotalOperationCycles: UInt)),
    data: Data.TaskWithCycles)
      if newTotalOperationCycles != oldCycles =>
      // Once the cycles state is IntervalOverdue, increments are not re-evaluated, so the overdue
      // event and the disqualification happen only once.
      if (data.recurringTask.enabled && data.recurringTask.operationCyclesEnabled) {
        // Even if it won't have any effect, then new newtotalOperationCycles must be noted
        if (data.cyclesOverdueState != DueState.IntervalOverdue) {
          // TODO Datecode (calendar) could have become effective already, can disqualification be avoided?
          data.cyclesOverdueState = data.evaluator.evaluateCyclesInterval(data.recurringTask, newTotalOperationCycles)
          if (data.cyclesOverdueState == DueState.IntervalOverdue && data.recurringTask.affectsQualification) {
            disqualify()
          }
        }
      }
      // The new total is stored even when no evaluation ran. The vars are set after copy because a
      // case class copy carries only constructor fields.
      val updatedData = data.copy(totalOperationCycles = newTotalOperationCycles)
      updatedData.calendarOverdueState = data.calendarOverdueState
      updatedData.cyclesOverdueState = data.cyclesOverdueState
      stay using updatedData

    case Event(Tick, data: Data.MonitoringTaskData) =>
      // Each tick recomputes the calendar due state until it becomes IntervalOverdue. Reaching
      // that state disqualifies once, and the evaluator stops the ticker at that point.
      if (data.recurringTask.enabled && data.recurringTask.calendarEnabled && data.calendarOverdueState != DueState.IntervalOverdue) {
        data.calendarOverdueState = data.evaluator.evaluateCalendarInterval(data.recurringTask)
        if (data.calendarOverdueState == DueState.IntervalOverdue && data.recurringTask.affectsQualification) {
          disqualify()
        }
      }
      stay
  }

  onTransition {
    // Sends one event query per known due start: interval overdue events newer than the interval
    // due start, and reminder events newer than the reminder due start. The queries are stored on
    // the next data so that the replies can be matched to them.
    case _ -> State.InitializingOverdueStates =>
      nextStateData match {
        case data: Data.MonitoringTaskData =>
          data.recurringTask.calendarIntervalDueStart.foreach { calendarIntervalDue =>
            val query = EventQuery(EventFieldComparison(EventFields.TimestampField, GreaterThan, calendarIntervalDue) &&
              EventFieldComparison(EventFields.TypeIdField, Equals, recurringTaskCalendarIntervalOverdue.typeId))
            informationModelRoot ! query
            data.calendarIntervalOverdueQuery = Some(query)
          }
          data.recurringTask.calendarReminderDueStart.foreach { calendarIntervalReminderDue =>
            val query = EventQuery(EventFieldComparison(EventFields.TimestampField, GreaterThan, calendarIntervalReminderDue) &&
              EventFieldComparison(EventFields.TypeIdField, Equals, recurringTaskCalendarReminderIntervalOverdue.typeId))
            informationModelRoot ! query
            data.calendarReminderIntervalOverdueQuery = Some(query)
          }
        case _ =>
      }
    case _ -> State.InitializingCycles =>
      // The counter subscription starts only after the task cache exists; its first Changed
      // message completes InitializingCycles.
      informationModelRoot ! AddressedV2(TotalOperationCyclesPath, SessionData.defaultSystem,
        Subscribe(SubscriptionProperties.defaultForAnyVariableValue()))

    case _ -> State.Monitoring =>
      // The overdue states reached so far, including those restored from event history, are
      // carried into the new data before the initial evaluation.
      nextStateData.calendarOverdueState = stateData.calendarOverdueState
      nextStateData.cyclesOverdueState = stateData.cyclesOverdueState
      // Kept apart: after a goto without new data, stateData is the object evaluateTask updates.
      val (calendarStateBefore, cyclesStateBefore) = (stateData.calendarOverdueState, stateData.cyclesOverdueState)
      nextStateData match {
        case monitoring: Data.MonitoringTaskData =>
          // The initial evaluation reports affectsQualification to the parent and computes the due
          // states. Disqualification follows only for a state that turned IntervalOverdue during
          // this evaluation. Example: when the history query found an interval overdue event,
          // calendarStateBefore is already IntervalOverdue, so no second write happens.
          monitoring.evaluateTask()
          if (monitoring.recurringTask.affectsQualification && monitoring.recurringTask.enabled) {
            if (monitoring.calendarOverdueState != calendarStateBefore &&
              monitoring.calendarOverdueState == DueState.IntervalOverdue) {
              disqualify()
            } else if (monitoring.cyclesOverdueState != cyclesStateBefore &&
              monitoring.cyclesOverdueState == DueState.IntervalOverdue) {
              disqualify()
            }
          }
      }
  }

  onTermination {
    // Cancels the scheduled ticks so that no schedule outlives the actor.
    case _ => stopTicker()
  }

  /**
   * Child failures are handled one at a time with the default decider, allowing at most three
   * retries within two seconds.
   */
  override def supervisorStrategy: SupervisorStrategy = OneForOneStrategy(3, 2 seconds)(SupervisorStrategy.defaultDecider)

  private[this] def startTicker(): Unit = {
    implicit val executor = context.dispatcher
    // Cancelling first keeps at most one schedule in tickerScheduler, and every call restarts the
    // one-minute wait.
    stopTicker()

    tickerScheduler = Some(context.system.scheduler.schedule(tickInterval, tickInterval, context.self, Tick))
  }

  private[this] def stopTicker(): Unit = {
    tickerScheduler foreach (_.cancel())
    tickerScheduler = None
  }

  private[this] def nextStateFromInitializing(rt: RecurringTaskCache): RecurringTaskMonitoringActor.State =
    // Past overdue events are queried only when a last calendar execution and a due start exist.
    // Otherwise there is no history to restore and Monitoring starts directly.
    if (rt.calendarLastOpt.isDefined &&
      (rt.calendarIntervalDueStart.nonEmpty || rt.calendarReminderDueStart.nonEmpty)) State.InitializingOverdueStates
    else State.Monitoring

  private[this] def gotoWithCycles(taskData: Data.InitializingWithRecurringTask, totalOperationCyclesCount: UInt) = {
    goto(nextStateFromInitializing(taskData.recurringTaskCache)) using
      // The new case class starts with Idle overdue vars; the counter value given here becomes the
      // baseline for later cycle changes.
      Data.TaskWithCycles(taskData.recurringTaskCache, totalOperationCyclesCount, EvaluatorWithCycles(evaluator), isQualified)
  }

  private[this] def gotoWithoutCycles(builderData: Data.InitializingWithBuilder) = {
    // The cache is created again from the builder, which already holds every value.
    val rt = builderData.builder.create()
    goto(nextStateFromInitializing(rt)) using
      Data.TaskWithoutCycles(rt, EvaluatorWithoutCycles(evaluator), isQualified)
  }

  /**
   * Writes Disqualified as the system session and does nothing without qualification support.
   */
  private[this] def disqualify(): Unit = QualifiedStatusPath foreach {
    (qualifiedStatusPath: CanonicalPath) =>
      informationModelRoot ! AddressedV2(qualifiedStatusPath, SessionData.defaultSystem,
        Write(VariableValue(Disqualified)))
  }

  /**
   * Actor-side callbacks that can submit events, start or stop the ticker, and message the parent.
   * They compare against the actor's current stateData, so an event is submitted only when the new
   * state differs from the one recorded before this evaluation.
   */
  private[this] val evaluator = new Evaluator {

    override def updateTask(oldTask: RecurringTaskCache, changes: Seq[Response]) = {
      // The cache is rebuilt from the old one, so values without changes keep their previous
      // contents.
      val builder = RecurringTaskCache.builderV2(recurringTaskValuesPath, cyclesSupport.isDefined, isQualified)(
        implicitLogger)
      builder.fillWith(oldTask)

      // When there are multiple changed messages, the new value might already be applied even before the first changed
      // message is received. As a result, the new task might not include differences that appear in the changes messages
      // (since they are already included). A value change event would be wrongly omitted for these values
      // To prevent this, we compare the old value with the new value if provided. If they are not equal, we will take
      // that particular new value, merge it into the builder and generate change events

      val changedVariables: Map[Path, VariableValue[_]] = changes.collect {
        // Example: an old value of 5 with a new value of 7 is applied and reported; 5 to 5 is
        // skipped; a change without an old value is ignored here.
        case Changed(changedPath, Some(ValueOnly(oldValue)), value: VariableValue[_]) if oldValue != value.value =>
          (changedPath, value)
      }.toMap

      changedVariables.foreach(changedVariable => builder.withParameter(changedVariable._1, changedVariable._2))

      val newTask = builder.create()

      // Change events are generated only after the merged cache exists, so the generator sees both
      // caches and the differing values.
      rtEventsGenerator.evaluateTaskChange(oldTask, newTask, changedVariables)

      newTask
    }

    override def evaluateCyclesInterval(task: RecurringTaskCache, totalCycles: UInt) = {
      import task._
      val cyclesDueState = task.cyclesDueState(totalCycles)
      cyclesDueState match {
        // The overdue event is submitted only on the first evaluation that reaches
        // IntervalOverdue, and only with cycle support, because the event needs the plural cycle
        // name.
        case DueState.IntervalOverdue if stateData.cyclesOverdueState != DueState.IntervalOverdue =>
          cyclesSupport foreach {
            (cycles: CycleNames) =>
              recurringTaskOperationCyclesIntervalOverdue(itemName, cycles.plural, totalCycles,
                basePath.canonicalized, Some(SessionData.defaultSystem.subjectId))
                .submit()
          }
        case DueState.ReminderOverdue if stateData.cyclesOverdueState != DueState.ReminderOverdue =>
          for (cyclesIntervalDue <- cyclesIntervalDueStart;
               cycles <- cyclesSupport) {
            // The number of cycles left until the interval is due. Example: a due start of 1000
            // and a total of 950 give 50; nothing is submitted unless the remainder is above zero.
            val operationCyclesReminderDue = cyclesIntervalDue - totalCycles
            if (operationCyclesReminderDue > UInt(0)) {
              recurringTaskOperationCyclesReminderIntervalOverdue(itemName, cycles.plural,
                operationCyclesReminderDue, totalCycles, basePath.canonicalized,
                Some(SessionData.defaultSystem.subjectId))
                .submit()
            }
          }
        case _ => // just keep the old state
      }
      // The computed state is returned even when no event was sent, so callers always store the
      // latest state.
      cyclesDueState
    }

    override def evaluateCalendarInterval(task: RecurringTaskCache) = {
      def tryStartTicker(task: RecurringTaskCache): Unit = {
        // The ticker keeps running while the calendar part is enabled and the previous state was
        // not IntervalOverdue; startTicker replaces any running schedule.
        if (task.enabled && task.calendarEnabled && stateData.calendarOverdueState != DueState.IntervalOverdue)
          startTicker()
      }
      import task._
      val calendarDueState = task.calendarDueState
      calendarDueState match {
        case DueState.IntervalOverdue =>
          // Sent only on entering IntervalOverdue. The ticker stops because the Tick case no
          // longer evaluates a task in that state.
          if (stateData.calendarOverdueState != DueState.IntervalOverdue)
            recurringTaskCalendarIntervalOverdue(itemName, basePath.canonicalized,
              Some(SessionData.defaultSystem.subjectId)).submit()
          stopTicker()
        case DueState.ReminderOverdue if stateData.calendarOverdueState != DueState.ReminderOverdue =>
          for (calenderIntervalDue <- calendarIntervalDueStart) {
            val calendarReminderDue =
              // The time left until the interval is due. Years are removed from the period type
              // because Joda converts only periods without years or months into a standard
              // duration. A due start already in the past gives a non-positive duration and no
              // event.
              new Period(nowUTC, calenderIntervalDue, PeriodType.yearWeekDayTime().withYearsRemoved())
                .toStandardDuration

            if (calendarReminderDue.getMillis > 0) {
              recurringTaskCalendarReminderIntervalOverdue(itemName, calendarReminderDue,
                basePath.canonicalized, Some(SessionData.defaultSystem.subjectId))
                .submit()
            }
          }
          tryStartTicker(task)
        case _ =>
          // Idle, or a reminder state that was already reported, only keeps the ticker running.
          tryStartTicker(task)
      }
      calendarDueState
    }

    override def evaluateAffectsQualification(task: RecurringTaskCache): Unit = {
      // A disabled task always reports false, whatever its affectsQualification setting.
      context.parent ! RecurringTasksMonitoringActor.AffectsQualification(
        basePath,
        affectsQualification = task.affectsQualification && task.enabled
      )
    }
  }

  override def preStart(): Unit = {
    // Subscribes to every value the builder expects in one message. Cycle paths are included only
    // with cycle support and the affects-qualification path only when qualified, matching the
    // flags passed to builderV2.
    val valuesPaths = recurringTaskValuesPath.basicPaths ++
      (if (cyclesSupport.isDefined) recurringTaskValuesPath.cyclePaths else Seq.empty) ++
      (if (isQualified)
        Seq(recurringTaskValuesPath.AffectsQualificationPath)
      else
        Seq.empty)

    informationModelRoot ! SubscribeMultiple(valuesPaths.map { path =>
      AddressedV2(path, SessionData.defaultSystem, Subscribe(SubscriptionProperties.defaultForAnyVariableValue()))
    })

  }

  // Must follow every when and onTransition registration, since it applies the start state and
  // data.
  initialize()
}

/**
  * Monitoring a RecurringTask, separating between calendar and operation cycles overdue state. Calendar overdue has
  * a ticker to be refreshed.
  * On initialization, the event history is queried whether calendar overdue events already exist.
  */
object RecurringTaskMonitoringActor {

  /**
   * States run in this order: InitializingRecurringTask, then InitializingCycles only with cycle
   * support, then InitializingOverdueStates only when past events must be looked up, and finally
   * Monitoring.
   */
  sealed trait State

  object State {

    case object InitializingRecurringTask extends State

    case object InitializingCycles extends State

    // this state queries past events and waits for the results
    case object InitializingOverdueStates extends State

    case object Monitoring extends State

  }

  /**
   * Mutable state shared across data objects. A case class copy doesn't carry these vars, so each
   * replacement copies the overdue states explicitly. The query fields are set only while
   * InitializingOverdueStates awaits replies.
   */
  trait Data {
    var calendarOverdueState: DueState = DueState.Idle
    var cyclesOverdueState: DueState = DueState.Idle
    var calendarIntervalOverdueQuery: Option[EventQuery] = None
    var calendarReminderIntervalOverdueQuery: Option[EventQuery] = None
  }

  /**
   * Data objects for the actor's FSM
   */
  object Data {

    class InitializingWithBuilder(val builder: RecurringTaskCache.Builder) extends Data

    class InitializingWithRecurringTask(val recurringTaskCache: RecurringTaskCache) extends Data

    trait MonitoringTaskData extends Data {
      /**
       * Each data type names its own component. Because EvaluatorComponent is contravariant in its
       * data type, a component for the concrete case class accepts this.type, which lets the
       * methods below pass this.
       */
      type EvaluatorType <: EvaluatorComponent[this.type]

      def isQualified: Boolean

      def recurringTask: RecurringTaskCache

      def evaluator: EvaluatorType

      /**
       * Returns the new cache without storing it; the caller keeps it through copyTask.
       */
      def evaluateTaskChanges(changes: Seq[Response]) = evaluator.evaluateTaskWithChanges(this, changes)

      /**
       * Updates the overdue vars on this object in place.
       */
      def evaluateTask() = evaluator.evaluateTask(this)

      /**
       * Implementations must copy the overdue vars into the result.
       */
      def copyTask(task: RecurringTaskCache): MonitoringTaskData
    }

    case class TaskWithoutCycles(recurringTask: RecurringTaskCache,
                                 evaluator: EvaluatorWithoutCycles,
                                 isQualified: Boolean)
      extends MonitoringTaskData {
      /**
       * Ties this case class to the calendar-only component.
       */
      type EvaluatorType = EvaluatorWithoutCycles

      def copyTask(task: RecurringTaskCache): TaskWithoutCycles = {
        val copy = this.copy(recurringTask = task)
        copy.calendarOverdueState = this.calendarOverdueState
        copy.cyclesOverdueState = this.cyclesOverdueState
        copy
      }

    }

    case class TaskWithCycles(recurringTask: RecurringTaskCache,
                              totalOperationCycles: UInt,
                              evaluator: EvaluatorWithCycles,
                              isQualified: Boolean)
      extends MonitoringTaskData {
      /**
       * Ties this case class to the component that also evaluates cycles.
       */
      type EvaluatorType = EvaluatorWithCycles

      def copyTask(task: RecurringTaskCache): TaskWithCycles = {
        val copy = this.copy(recurringTask = task)
        copy.calendarOverdueState = this.calendarOverdueState
        copy.cyclesOverdueState = this.cyclesOverdueState
        copy
      }
    }

  }

  /**
    * Broken out evaluation component. It works with different actor data.
    * An evaluator may also trigger other actions apart from events.
    */
  trait EvaluatorComponent[-D <: Data.MonitoringTaskData] {
    /**
     * The actor-side callbacks that submit events and message other actors.
     */
    protected[this] def evaluator: Evaluator

    /**
      * @param changes Changes to the recurring task
      * @return the updated cache
      */
    def evaluateTaskWithChanges(data: D, changes: Seq[Response]): RecurringTaskCache = {
      // Only a cache that differs from the current one triggers re-evaluation; either way the new
      // cache is returned.
      val newTask = evaluator.updateTask(data.recurringTask, changes)
      if (newTask != data.recurringTask) {
        evaluateUpdatedTask(newTask, data)
      }
      newTask
    }

    /**
      * Evaluate everything but do not update the task
      *
      */
    def evaluateTask(data: D): Unit = {
      // Only qualified devices send the current value to the parent, even when it is unchanged.
      if (data.isQualified) {
        evaluator.evaluateAffectsQualification(data.recurringTask)
      }
      if (data.recurringTask.enabled && data.recurringTask.calendarEnabled) {
        data.calendarOverdueState = evaluateCalendarInterval(data.recurringTask)
      }
    }

    protected[this] def evaluateUpdatedTask(newTask: RecurringTaskCache, data: D): Unit = {
      // True when the effective flag, affectsQualification combined with enabled, flipped between
      // the old and the new cache.
      val affectQualificationChanged = (data.recurringTask.affectsQualification && data.recurringTask.enabled) ^
        (newTask.affectsQualification && newTask.enabled)
      val affectQualificationEnabled = data.isQualified && newTask.affectsQualification && newTask.enabled
      if (data.isQualified && affectQualificationChanged) {
        evaluator.evaluateAffectsQualification(newTask)
      }
      // Re-evaluates when the calendar part just became enabled, a calendar setting or the last
      // execution changed, or the task just started affecting qualification. Reminder intervals
      // are compared as sets, so a reordering alone does not count as a change.
      if (newTask.enabled && newTask.calendarEnabled) {
        val sameCalendar = (newTask.enabled && newTask.calendarEnabled) ==
          (data.recurringTask.enabled && data.recurringTask.calendarEnabled)
        val unchanged = sameCalendar &&
          newTask.calendarIntervalOpt == data.recurringTask.calendarIntervalOpt &&
          newTask.calendarReminderIntervals.toSet == data.recurringTask.calendarReminderIntervals.toSet &&
          newTask.calendarLastOpt == data.recurringTask.calendarLastOpt &&
          !(affectQualificationEnabled && affectQualificationChanged)
        if (!unchanged) {
          // TODO Datecode could have become effective already, can disqualification be avoided?
          data.calendarOverdueState = evaluateCalendarInterval(newTask)
        }
      }
    }

    /**
     * Visible to the companion's code so that the actor's Tick and initial evaluation can reach
     * it.
     */
    private[RecurringTaskMonitoringActor] def evaluateCalendarInterval(task: RecurringTaskCache) =
      evaluator.evaluateCalendarInterval(task)
  }

  /**
    * Evaluation component to be reused between Monitoring and Initializing states.
    */
  trait Evaluator {
    /**
     * Returns a cache merged with the changes and emits change events.
     */
    def updateTask(task: RecurringTaskCache, changes: Seq[Response]): RecurringTaskCache

    def evaluateCalendarInterval(task: RecurringTaskCache): DueState

    def evaluateCyclesInterval(task: RecurringTaskCache, totalCycles: UInt): DueState

    def evaluateAffectsQualification(task: RecurringTaskCache): Unit
  }

  /**
   * Component for tasks without cycle support; it inherits the calendar-only behaviour unchanged.
   */
  case class EvaluatorWithoutCycles(evaluator: Evaluator)
    extends EvaluatorComponent[Data.TaskWithoutCycles]

  case class EvaluatorWithCycles(evaluator: Evaluator)
    extends EvaluatorComponent[Data.TaskWithCycles] {

    override protected[this] def evaluateUpdatedTask(newTask: RecurringTaskCache,
                                                     data: Data.TaskWithCycles): Unit = {
      // Calendar handling runs first, then the same check for the cycles part against the stored
      // total.
      super.evaluateUpdatedTask(newTask, data)

      val affectQualificationChanged = (data.recurringTask.affectsQualification && data.recurringTask.enabled) ^
        (newTask.affectsQualification && newTask.enabled)
      val affectQualificationEnabled = data.isQualified && newTask.affectsQualification && newTask.enabled
      // Cycles are re-evaluated when the cycles part just became enabled, a cycle setting or the
      // last execution changed, or the task just started affecting qualification.
      if (newTask.enabled && newTask.operationCyclesEnabled) {
        val sameCycles = (newTask.enabled && newTask.operationCyclesEnabled) ==
          (data.recurringTask.enabled && data.recurringTask.operationCyclesEnabled)
        val unchanged = sameCycles &&
          newTask.operationCyclesIntervalOpt == data.recurringTask.operationCyclesIntervalOpt &&
          newTask.operationCyclesReminderIntervals.toSet == data.recurringTask.operationCyclesReminderIntervals.toSet &&
          newTask.operationCyclesLastOpt == data.recurringTask.operationCyclesLastOpt &&
          !(affectQualificationEnabled && affectQualificationChanged)
        if (!unchanged) {
          // TODO Datecode (calendar) could have become effective already, can disqualification be avoided?
          data.cyclesOverdueState = evaluateCyclesInterval(newTask, data.totalOperationCycles)
        }
      }
    }

    override def evaluateTask(data: Data.TaskWithCycles): Unit = {
      // The base evaluation covers qualification and calendar; cycles are added only when that
      // part is enabled.
      super.evaluateTask(data)
      if (data.recurringTask.enabled && data.recurringTask.operationCyclesEnabled) {
        // assuming task did not change calling "evaluateCyclesInterval" again will not change the result
        data.cyclesOverdueState = evaluateCyclesInterval(data.recurringTask, data.totalOperationCycles)
      }
    }

    /**
     * Visible within the companion so that the actor's counter-change case can call it directly.
     */
    protected[RecurringTaskMonitoringActor] def evaluateCyclesInterval(task: RecurringTaskCache, totalCycles: UInt) =
      evaluator.evaluateCyclesInterval(task, totalCycles)
  }

  /**
    * Will monitor an entire recurring task
    *
    * @param devicePath path to the recurring task
    */
  protected[maintenance] def props(informationModelRoot: ActorRef,
                                   devicePath: Path,
                                   qualificationSupport: Option[CanonicalPath],
                                   cyclesSupport: Option[CycleNames])
                                  (implicit eventSink: EventSink) =
    // The only way to create the actor outside the companion, since the constructor is private to
    // it.
    Props(new RecurringTaskMonitoringActor(informationModelRoot, devicePath, qualificationSupport, cyclesSupport))
}
