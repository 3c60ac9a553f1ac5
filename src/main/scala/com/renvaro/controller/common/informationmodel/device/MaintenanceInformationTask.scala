/*
 * Models maintenance tasks tracked by calendar time and operation cycles, plus operation time for
 * preventive maintenance, and works out when their reminders and intervals fall due.
 * MaintenanceInformationTask holds the shared arithmetic. It adds interval or reminder offsets to
 * a last-performed value to get due starts, then compares the current clock or cycle count against
 * them to give a DueState. RecurringTask adds enablement flags, a trigger kind and reminder-period
 * checks. PreventiveMaintenance adds operation time and a 0–100 margin of how much of an interval
 * remains. Constructors use require, so invalid combinations throw IllegalArgumentException when
 * built.
 */
package com.renvaro.controller.common.informationmodel.device

import com.renvaro.controller.common.informationmodel.structure.Attachment
import com.renvaro.controller.utils.collection._
import com.renvaro.controller.common.informationmodel.symbollists.RecurringTaskResult
import com.renvaro.controller.utils.performance.numord.CustomBasicOps._
import com.renvaro.controller.utils.unsigned._
import com.renvaro.controller.utils.constraint.ValueRange
import com.renvaro.controller.utils.time._

import org.joda.time.{DateTime, DateTimeZone, Duration, Period, PeriodType}

/**
 * Class providing general maintenance information.
 * @param nextMaintenanceOperationTimeOpt Next maintenance due time (according to operation time)
 * @param nextMaintenanceOperationCyclesOpt Next maintenance due cycles (according to operation cycles)
 * @param documents Reference documents
 * @param interval Maintenance interval
 */
case class MaintenanceInformation ( enabled: Boolean,
                                    nextMaintenanceOperationTimeOpt: Option[Duration] = None,
                                    nextMaintenanceOperationCyclesOpt: Option[UInt] = None,
                                    documents: Seq[Attachment] = Seq.empty,
                                    interval: Duration = Duration.ZERO
                                  ) {
  // Only the two Options are checked, and at least one must be Some, so
  // MaintenanceInformation(enabled = true) alone throws. documents and interval may stay at their
  // defaults.
  require((nextMaintenanceOperationCyclesOpt.nonEmpty || nextMaintenanceOperationTimeOpt.nonEmpty),
    "At least one wearing down factor MUST be provided.")
}

// ### Task Hierarchy
//   - Task
//     - SimpleTask
//     - MaintenanceInformationTask
//       - RecurringTask
//       - PreventativeMaintenance

trait Task {
  val itemName: String
  /**
   * None means no calendar record exists. calendarDueState also treats the NeverPerformed epoch
   * value as not performed.
   */
  val calendarLastOpt: Option[DateTime]
  val operationCyclesLastOpt: Option[UInt]
}

/**
 * Carries only the shared Task fields, with no intervals or due-state logic.
 */
case class SimpleTask ( itemName: String,
                        calendarLastOpt: Option[DateTime] = None,
                        operationCyclesLastOpt: Option[UInt] = None
                      ) extends Task

/**
 * Implemented in this file by RecurringTask, through AbstractRecurringTask, and by
 * PreventiveMaintenance.
 */
sealed trait MaintenanceInformationTask extends Task {
  import MaintenanceInformationTask._

  val calendarIntervalOpt: Option[Duration]
  val calendarReminderIntervals: Seq[Duration]
  val operationCyclesIntervalOpt: Option[UInt]
  val operationCyclesReminderIntervals: Seq[UInt]

  val calendarEnabled: Boolean
  /**
   * Lazy because calendarEnabled is a val of the subclass, and traits are initialised before it. A
   * strict val here would read it before assignment and get false.
   */
  lazy val calendarDisabled: Boolean = !calendarEnabled
  val operationCyclesEnabled: Boolean
  lazy val operationCyclesDisabled: Boolean = !operationCyclesEnabled

  /**
   * A dimension is enabled by default exactly when its interval is Some.
   */
  protected[this] def defaultCalendarEnabled: Boolean = calendarIntervalOpt.nonEmpty
  protected[this] def defaultOperationCyclesEnabled: Boolean = operationCyclesIntervalOpt.nonEmpty

  /** Every reminder interval must be shorter than the calendar interval. */
  def isCalendarValid: Boolean = calendarIntervalOpt forall { calendarInterval => calendarReminderIntervals forall calendarInterval.isLongerThan }

  /** Every reminder interval must be smaller than the cycles interval. */
  def isOperationCyclesValid: Boolean = operationCyclesIntervalOpt forall { operationCyclesInterval => operationCyclesReminderIntervals forall { operationCyclesInterval > _ } }

  /**
   * Pairs the single interval with each reminder offset, giving an empty Seq if either is missing.
   * For example, interval 30 days with reminders [7 days, 2 days] gives [23 days, 28 days].
   */
  def calendarReminderDueInterval: Seq[Duration] = for {
    calendarInterval <- calendarIntervalOpt.toSeq
    calendarReminderInterval <- calendarReminderIntervals
  } yield calendarInterval.minus(calendarReminderInterval)

  /**
   * Adds each reminder offset to the last-performed time, in the order of
   * calendarReminderIntervals. Last time T with reminders [7 days, 2 days] gives [T+7d, T+2d].
   */
  def calendarReminderDueStart: Seq[DateTime] = for {
    calendarLast <- calendarLastOpt.toSeq
    calendarReminderInterval <- calendarReminderIntervals
  } yield calendarLast.plus(calendarReminderInterval)

  /**
   * None unless both the last time and the interval are present.
   */
  def calendarIntervalDueStart: Option[DateTime] = for {
    calendarLast <- calendarLastOpt
    calendarInterval <- calendarIntervalOpt
  } yield calendarLast.plus(calendarInterval)

  /**
   * One entry per reminder. Interval 1000 with reminders [100, 300] gives [900, 700].
   */
  def cyclesReminderDueInterval: Seq[UInt] = for {
    operationCyclesInterval <- operationCyclesIntervalOpt.toSeq
    operationCyclesReminderInterval <- operationCyclesReminderIntervals
  } yield operationCyclesInterval - operationCyclesReminderInterval

  /**
   * Last 5000 with reminders [200, 500] gives [5200, 5500].
   */
  def cyclesReminderDueStart: Seq[UInt] = for {
    operationCyclesLast <- operationCyclesLastOpt.toSeq
    operationCyclesReminderInterval <- operationCyclesReminderIntervals
  } yield operationCyclesLast + operationCyclesReminderInterval

  /**
   * Last 5000 with interval 1000 gives 6000.
   */
  def cyclesIntervalDueStart: Option[UInt] = for {
    operationCyclesLast <- operationCyclesLastOpt
    operationCyclesInterval <- operationCyclesIntervalOpt
  } yield operationCyclesLast + operationCyclesInterval

  /** A task that was never performed is never overdue by calendar. */
  def calendarDueState: DueState = (calendarLastOpt, calendarIntervalDueStart) match {
    // The interval is tested first, so it outranks a reminder. Passing any one reminder start is
    // enough for ReminderOverdue. isAfter is strict, so at exactly the due start the task is not
    // yet overdue.
    case (Some(calendarLast), Some(intervalDueStart)) =>
      if (calendarLast != CalendarLastValues.NeverPerformed && nowUTC.isAfter(intervalDueStart)) DueState.IntervalOverdue
      else if (calendarLast != CalendarLastValues.NeverPerformed && calendarReminderDueStart.exists(nowUTC.isAfter)) DueState.ReminderOverdue
      else DueState.Idle
    // Idle whenever the last time or the interval is missing.
    case _ => DueState.Idle
  }

  /**
   * Only the earliest reminder start counts, and both an interval start and at least one reminder
   * are needed, or the result is Idle. With last 5000, interval 1000 and reminders [200, 500], a
   * total of 5300 gives ReminderOverdue and 6000 gives IntervalOverdue, because >= is inclusive.
   */
  def cyclesDueState(totalCycles: UInt): DueState = (cyclesIntervalDueStart, cyclesReminderDueStart.minOpt(UInt.Numeric)) match {
    case (Some(intervalDueStart), Some(reminderDueStart)) =>
      if (totalCycles >= intervalDueStart) DueState.IntervalOverdue
      else if (totalCycles >= reminderDueStart) DueState.ReminderOverdue
      else DueState.Idle
    case _ => DueState.Idle
  }
}

object MaintenanceInformationTask {
  object CalendarLastValues {
    /**
     * Epoch instant in UTC, used as a marker value.
     */
    val NeverPerformed = new DateTime(0L, DateTimeZone.UTC)
    def now = DateTime.now(DateTimeZone.UTC)
    /**
     * withZone keeps the same instant and only switches the zone to UTC.
     */
    def on(timestamp: DateTime) = timestamp.withZone(DateTimeZone.UTC)
  }
  val CalendarLastNeverPerformed = CalendarLastValues.NeverPerformed

  sealed trait DueState
  object DueState {
    case object Idle extends DueState
    case object ReminderOverdue extends DueState
    case object IntervalOverdue extends DueState

    /**
     * Priority runs IntervalOverdue, then ReminderOverdue, then Idle, and the order of the
     * arguments does not matter. (Idle, ReminderOverdue) and (ReminderOverdue, Idle) both give
     * ReminderOverdue.
     */
    def combine(dueState1: DueState, dueState2: DueState): DueState = {
      if (dueState1 == IntervalOverdue || dueState2 == IntervalOverdue) IntervalOverdue
      else if (dueState1 == Idle) dueState2
      else ReminderOverdue
    }
  }
}

// ---------------------------------------------------------------------------------------------------------------------
// RecurringTask
// ---------------------------------------------------------------------------------------------------------------------

trait AbstractRecurringTask extends MaintenanceInformationTask {
  import RecurringTask._

  /**
   * The due-state and reminder methods of this trait do not read this flag. They use
   * calendarEnabled and operationCyclesEnabled instead.
   */
  val enabled: Boolean
  val lastResult: Option[RecurringTaskResult.Symbol]
  val affectsQualification: Boolean
  val isAssistedProcedure: Boolean
  val isOfferedByValsavel: Boolean

  /** Wearing down factors */
  def trigger: Trigger =
    // Cycles is the fallback when no calendar interval is set. RecurringTask's require ensures
    // that at least one interval exists.
    if (calendarIntervalOpt.nonEmpty && operationCyclesIntervalOpt.nonEmpty) Both
    else if (calendarIntervalOpt.nonEmpty) Interval
    else Cycles

  /** Returns true if any reminder period has been expired.
    * @param currentCalendar Current calendar date as kept by the system, if available
    * @param currentCycles Current number of operation cycles, if available
    */
  def isWithinAnyReminderPeriod(currentCalendar: Option[DateTime], currentCycles: Option[UInt]): Boolean = {
    // A missing current value counts as outside that reminder period.
    isWithinCalendarReminderPeriod(currentCalendar) || isWithinCyclesReminderPeriod(currentCycles)
  }

  /** Returns true if (at least one) enabled interval period has been expired.
    * @param totalCycles Current number of operation cycles
    */
  def isOverdue(totalCycles: UInt): Boolean = {
    // Only IntervalOverdue counts, and a dimension whose enabled flag is false is ignored. Because
    // cyclesDueState needs a reminder, a cycles interval with no reminders never reports overdue.
    val cyclesOverdue = operationCyclesEnabled && cyclesDueState(totalCycles) == MaintenanceInformationTask.DueState.IntervalOverdue
    val calendarOverdue = calendarEnabled && calendarDueState == MaintenanceInformationTask.DueState.IntervalOverdue
    (cyclesOverdue || calendarOverdue)
  }

  /** Returns true if current time is within "calendar" reminder period.
    * Note that this method will always return `true` if the interval is overdue.
    * @param currentCalendar Current calendar date as kept by the system, if available
    */
  def isWithinCalendarReminderPeriod(currentCalendar: Option[DateTime]): Boolean = {
    // Uses the supplied time rather than the system clock that calendarDueState uses. isAfter is
    // strict, and passing any one reminder start is enough.
    currentCalendar.exists { now => calendarReminderDueStart.exists { now isAfter _ } }
  }

  /** Returns true if current cycles are within "cycles" reminder period.
    * Note that this method will always return `true` if the interval is overdue.
    * @param currentCycles Current number of operation cycles, if available
    */
  def isWithinCyclesReminderPeriod(currentCycles: Option[UInt]): Boolean = {
    // Reaching any reminder start, inclusively, is enough. With starts [5200, 5500], 5200 is
    // already within the period.
    currentCycles.exists { cc => cyclesReminderDueStart.exists { cc >= _ } }
  }
}

case class RecurringTask ( itemName: String,
                           calendarLastOpt: Option[DateTime] = None,
                           calendarIntervalOpt: Option[Duration] = None,
                           calendarReminderIntervals: Seq[Duration] = Seq.empty,
                           operationCyclesLastOpt: Option[UInt] = None,
                           operationCyclesIntervalOpt: Option[UInt] = None,
                           operationCyclesReminderIntervals: Seq[UInt] = Seq.empty,
                           enabled: Boolean,
                           lastResult: Option[RecurringTaskResult.Symbol] = None,
                           affectsQualification: Boolean,
                           isAssistedProcedure: Boolean,
                           isOfferedByValsavel: Boolean
                         ) extends AbstractRecurringTask {
  // At least one dimension must have both an interval and a reminder, or construction throws
  // IllegalArgumentException. The interval-longer-than-reminder checks are not applied here.
  require((calendarIntervalOpt.nonEmpty && calendarReminderIntervals.nonEmpty) || (operationCyclesIntervalOpt.nonEmpty && operationCyclesReminderIntervals.nonEmpty),
    "At least one wearing down factor MUST be provided.")

  /**
   * Can be strict because enabled is a constructor parameter, already set when this runs.
   */
  val disabled: Boolean = !enabled
  /**
   * Both flags follow whether the matching interval is present.
   */
  val calendarEnabled: Boolean = defaultCalendarEnabled
  val operationCyclesEnabled: Boolean = defaultOperationCyclesEnabled
}

object RecurringTask {
  sealed trait Trigger
  case object Interval  extends Trigger
  case object Cycles    extends Trigger
  case object Both      extends Trigger

  /**
   * These aliases refer to the same objects as MaintenanceInformationTask.DueState, so values from
   * either name compare equal.
   */
  type DueState = MaintenanceInformationTask.DueState
  object DueState {
    val Idle: DueState = MaintenanceInformationTask.DueState.Idle
    val ReminderOverdue: DueState = MaintenanceInformationTask.DueState.ReminderOverdue
    val IntervalOverdue: DueState = MaintenanceInformationTask.DueState.IntervalOverdue
  }
}

// ---------------------------------------------------------------------------------------------------------------------
// PreventativeMaintenance
// ---------------------------------------------------------------------------------------------------------------------

case class PreventiveMaintenance ( itemName: String,
                                   calendarLastOpt: Option[DateTime] = None,
                                   calendarIntervalOpt: Option[Duration] = None,
                                   calendarReminderIntervals: Seq[Duration] = Seq.empty,
                                   operationCyclesLastOpt: Option[UInt] = None,
                                   operationCyclesIntervalOpt: Option[UInt] = None,
                                   operationCyclesReminderIntervals: Seq[UInt] = Seq.empty,
                                   operationTimeLastOpt: Option[Duration] = None,
                                   operationTimeIntervalOpt: Option[Duration] = None,
                                   operationTimeReminderIntervals: Seq[Duration] = Seq.empty
                                 ) extends MaintenanceInformationTask {
  import MaintenanceInformationTask._

  // Checked in order, and the first failure throws. Each check passes when its interval is None,
  // and equal interval and reminder lengths fail because the comparison is strict.
  require(isCalendarValid, "Calendar wearing interval should be bigger as reminder interval.")
  require(isOperationCyclesValid, "Cycles wearing interval should be bigger as reminder interval.")
  require(isOperationTimeValid, "Operation time wearing interval should be bigger as reminder interval.")

  val calendarEnabled: Boolean = defaultCalendarEnabled
  val operationCyclesEnabled: Boolean = defaultOperationCyclesEnabled
  /**
   * Enabled exactly when an operation-time interval is present, the same rule as the other two
   * dimensions.
   */
  val operationTimeEnabled: Boolean = operationTimeIntervalOpt.nonEmpty

  def isOperationTimeValid = operationTimeIntervalOpt forall { i => operationTimeReminderIntervals forall i.isLongerThan }

  /**
   * Interval 50h with reminders [10h] gives [40h].
   */
  def operationTimeReminderDueInterval: Seq[Duration] = for {
    operationTimeInterval <- operationTimeIntervalOpt.toSeq
    operationTimeReminderInterval <- operationTimeReminderIntervals
  } yield operationTimeInterval.minus(operationTimeReminderInterval)

  /**
   * Last 100h with reminders [40h] gives [140h].
   */
  def operationTimeReminderDueStart: Seq[Duration] = for {
    operationTimeLast <- operationTimeLastOpt.toSeq
    operationTimeReminderInterval <- operationTimeReminderIntervals
  } yield operationTimeLast.plus(operationTimeReminderInterval)

  /**
   * None unless both the last operation time and the interval are present.
   */
  def operationTimeIntervalDueStart: Option[Duration] = for {
    operationTimeLast <- operationTimeLastOpt
    operationTimeInterval <- operationTimeIntervalOpt
  } yield operationTimeLast.plus(operationTimeInterval)

  /**
   * Reaching the interval start counts as IntervalOverdue, inclusively. The result is Idle only
   * while the total is shorter than every reminder start, and also when there are no reminders.
   * With last 100h, interval 50h and reminders [40h], a total of 145h gives ReminderOverdue and
   * 150h gives IntervalOverdue.
   */
  def operationTimeDueState(totalOperationTime: Duration): MaintenanceInformationTask.DueState = operationTimeIntervalDueStart.fold[DueState](DueState.Idle) { intervalDueStart =>
    if (totalOperationTime.isLongerThan(intervalDueStart) || totalOperationTime.isEqual(intervalDueStart)) DueState.IntervalOverdue
    else if (operationTimeReminderDueStart forall totalOperationTime.isShorterThan) DueState.Idle
    else DueState.ReminderOverdue
  }

  /**
   * Elapsed time is measured to the current UTC clock through the default argument of
   * calendarTotalDurationSinceLast.
   */
  def calendarMargin: Option[Double] = for {
    calendarLast <- calendarLastOpt
    calendarInterval <- calendarIntervalOpt
  } yield {
    val calendarTotalSinceLast = PreventiveMaintenance.calendarTotalDurationSinceLast(calendarLast)
    PreventiveMaintenance.margin(calendarTotalSinceLast, calendarInterval)(DurationIsNumeric)
  }
  /**
   * Needs the current total cycle count, because the last and interval values alone give no
   * elapsed amount.
   */
  def operationCyclesMargin(totalCycles: UInt): Option[Double] = for {
    operationCyclesLast <- operationCyclesLastOpt
    operationCyclesInterval <- operationCyclesIntervalOpt
  } yield PreventiveMaintenance.margin(totalCycles, operationCyclesLast, operationCyclesInterval)(UInt.Numeric)
  /**
   * Same as the cycles margin, measured with Durations.
   */
  def operationTimeMargin(totalTime: Duration): Option[Double] = for {
    operationTimeLast <- operationTimeLastOpt
    operationTimeInterval <- operationTimeIntervalOpt
  } yield PreventiveMaintenance.margin(totalTime, operationTimeLast, operationTimeInterval)(DurationIsNumeric)

  /** Smallest of the available margins. */
  def margin(totalTime: Option[Duration] = None, totalCycles: Option[UInt] = None): Option[Double] = Seq(
    calendarMargin,
    totalCycles flatMap operationCyclesMargin,
    totalTime flatMap operationTimeMargin
  ).flatten.reduceOption(scala.math.min(_, _))
}

object PreventiveMaintenance {
  /**
   * Bounds every margin result to the 0.0–100.0 range.
   */
  val marginRange = ValueRange(0.0, 100.0)
  private[informationmodel] def calendarTotalDurationSinceLast(calendarLast: DateTime, calendarTotal: DateTime = nowUTC) = {
    // Years are removed because toStandardDuration rejects periods with years or months. What
    // remains is weeks, days and time fields, converted at 7 days per week and 24 hours per day.
    val calendarPeriod = new Period(calendarLast, calendarTotal, PeriodType.yearWeekDay.withYearsRemoved)
    calendarPeriod.toStandardDuration
  }
  /**
   * Subtracts to get the amount used since the last service. Total 5300, last 5000 and interval
   * 1000 give 300 used, which yields a margin of 70.
   */
  private[informationmodel] def margin[N : Numeric](total: N, last: N, interval: N): Double = {
    val totalSinceLast = total - last
    margin(totalSinceLast, interval)
  }
  private[informationmodel] def margin[N : Numeric](totalSinceLast: N, interval: N): Double = {
    // Computes 100 × (1 − used / interval), then clamps it. For example, 150 used of 100 gives
    // −50, clamped to 0, and a negative amount used clamps to 100.
    marginRange.clamp(marginRange.max * (1.0 - totalSinceLast.toDouble / interval.toDouble))
  }
}
