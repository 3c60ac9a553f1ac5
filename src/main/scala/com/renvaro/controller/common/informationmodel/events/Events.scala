/*
 * Declares the controller's common event definitions as vals of one EventPackage. Each is built by
 * generic or typed from a priority, an event kind, a subclass, optionally a set of notification
 * channels, and a message. Generic definitions take a formatter over a sequence of arguments
 * matched by position. Typed ones take either a fixed text or a function of typed arguments, each
 * wrapped in ~~, with the private implicit localizers in scope. The private helpers build the
 * formatters that several generic definitions share.
 */
package com.renvaro.controller.common.informationmodel.events

import com.renvaro.controller.common.informationmodel.auth.SubjectComponent
import com.renvaro.controller.common.informationmodel.events.EventSubclass.{EnabledState, FunctionState, Unspecified, ValueAlarm, ValueChanged}
import com.renvaro.controller.common.informationmodel.events.RemoteAwareLocalizer.{ChannelLocalizer, DefaultDateTimeRemoteAwareLocalizer, DurationRemoteAwareLocalizer, IntRemoteAwareLocalizer, SubjectRemoteAwareLocalizer, UIntRemoteAwareLocalizer}
import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel.Type.{Audible, Visual}
import com.renvaro.controller.common.informationmodel.variables.SymbolList
import com.renvaro.controller.utils.unsigned.UInt
import org.joda.time.{DateTime, Duration}

/**
 * The common event definitions of the controller.
 *
 * NOTE: type ids are handed out in declaration order ("Common.0", "Common.1", ...) and are stored with
 * every event in the event log. Only append new definitions at the end; never reorder or remove one
 * (use `skip()` in place of a removed definition).
 */
object Events extends EventPackage("Common") {

  /**
   * Plain aliases of String: they label what a typed argument holds, but the compiler accepts any
   * String for them.
   */
  type FunctionName = String
  type ItemName = String
  type UserName = String

  /** Argument order of the generic value-change events: function, element, old value, new value, unit. */
  private[this] def changed(what: String): GenericMessageFormatter = {
    // Matches exactly five arguments, and a sequence of another length falls outside its only
    // case. For example, changed("Set point") on Seq("Heater", "Temperature", "20", "25", "°C")
    // gives "Set point Temperature of Heater changed from 20°C to 25°C.". The unit is glued to
    // both values, so any space must be part of the unit.
    case Seq(function, element, from, to, eu) => s"$what $element of $function changed from $from$eu to $to$eu."
  }

  /**
   * Takes the same five arguments as changed but prints only function and element:
   * switched("Started") on Seq("Pump", "State", a, b, c) gives "Started (State) of Pump.". Old
   * value, new value and unit are dropped.
   */
  private[this] def switched(what: String): GenericMessageFormatter = {
    case Seq(function, element, _, _, _) => s"$what ($element) of $function."
  }

  /** Argument order of the limit events: function, limit, unit. */
  private[this] def limit(what: String): GenericMessageFormatter = {
    // Matches exactly three arguments: limit("high alarm") on Seq("Chamber", "80", "°C") gives
    // "Chamber has reached the high alarm limit of 80°C.".
    case Seq(function, limit, eu) => s"$function has reached the $what limit of $limit$eu."
  }

  /**
   * Implicit within this object, so calls here that need a localizer of Subject, Symbol, DateTime,
   * Duration, Int or UInt resolve to these. Subject and Symbol are the argument types of the login
   * and logout events.
   */
  private[this] implicit val subjectLocalizer: RemoteAwareLocalizer[SubjectComponent#Subject] = new SubjectRemoteAwareLocalizer[SubjectComponent#Subject]
  private[this] implicit val channelLocalizer: RemoteAwareLocalizer[SymbolList.Symbol] = ChannelLocalizer
  private[this] implicit val dateTimeLocalizer: RemoteAwareLocalizer[DateTime] = DefaultDateTimeRemoteAwareLocalizer
  private[this] implicit val durationLocalizer: RemoteAwareLocalizer[Duration] = DurationRemoteAwareLocalizer
  private[this] implicit val intLocalizer: RemoteAwareLocalizer[Int] = IntRemoteAwareLocalizer
  private[this] implicit val uIntLocalizer: RemoteAwareLocalizer[UInt] = UIntRemoteAwareLocalizer
  /**
   * Formats with toString and ignores the locale, so large counts get no digit grouping.
   */
  private[this] implicit val longLocalizer: RemoteAwareLocalizer[Long] = new RemoteAwareLocalizer[Long] {
    def format(a: Long, locale: java.util.Locale): String = a.toString
  }
  /**
   * Returns the string unchanged in every locale.
   */
  private[this] implicit val stringLocalizer: RemoteAwareLocalizer[String] = new RemoteAwareLocalizer[String] {
    def format(a: String, locale: java.util.Locale): String = a
  }
  /**
   * Not implicit itself. It formats each element with the element localizer and joins the results
   * as "{a; b}", giving "{}" for an empty sequence. Only the Seq types given their own implicit
   * val below can be resolved.
   */
  private[this] def seqLocalizer[A](implicit l: RemoteAwareLocalizer[A]): RemoteAwareLocalizer[Seq[A]] = new RemoteAwareLocalizer[Seq[A]] {
    def format(as: Seq[A], locale: java.util.Locale): String = as.map(l.format(_, locale)).mkString("{", "; ", "}")
  }
  /**
   * Sequences of Duration and of UInt are the old and new values of the reminder-intervals events.
   */
  private[this] implicit val durationsLocalizer: RemoteAwareLocalizer[Seq[Duration]] = seqLocalizer[Duration]
  private[this] implicit val uIntsLocalizer: RemoteAwareLocalizer[Seq[UInt]] = seqLocalizer[UInt]

  // ---- function values (generic) ----
  val spHasChangedGeneric = generic(Priority.Notice, EventKind.Single, ValueChanged)(changed("Set point"))
  /**
   * The value change events share Notice, Single and ValueChanged, and differ only in the word put
   * before the changed element.
   */
  val calOffsetHasChangedGeneric = generic(Priority.Notice, EventKind.Single, ValueChanged)(changed("Calibration offset"))
  val calSlopeHasChangedGeneric = generic(Priority.Notice, EventKind.Single, ValueChanged)(changed("Calibration slope"))
  val offsetHasChangedGeneric = generic(Priority.Notice, EventKind.Single, ValueChanged)(changed("Offset"))
  val alarmBoundChanged = generic(Priority.Notice, EventKind.Single, ValueChanged)(changed("Alarm bound"))
  val doorAlarmChanged = generic(Priority.Notice, EventKind.Single, ValueChanged)(changed("Door alarm"))

  // ---- function states (generic) ----
  val startedGeneric = generic(Priority.Notice, EventKind.Single, FunctionState)(switched("Started"))
  /**
   * The state events built with switched still take five arguments from their callers, though only
   * function and element appear in the text.
   */
  val stoppedGeneric = generic(Priority.Notice, EventKind.Single, FunctionState)(switched("Stopped"))
  /**
   * The only error among the generic state events; besides Priority.Error it sets the Visual
   * channel, while the Notice events pass no channels.
   */
  val startStopStateHasChangedGenericError = generic(Priority.Error, EventKind.Single, FunctionState, Set(Visual))(switched("Error"))
  val enabledStateFunctionTurnedOn = generic(Priority.Notice, EventKind.Single, EnabledState)(switched("Enabled"))
  val enabledStateFunctionTurnedOff = generic(Priority.Notice, EventKind.Single, EnabledState)(switched("Disabled"))
  val alarmEnabled = generic(Priority.Notice, EventKind.Single, EnabledState)(switched("Alarm enabled"))
  val alarmDisabled = generic(Priority.Notice, EventKind.Single, EnabledState)(switched("Alarm disabled"))
  val offsetEnabled = generic(Priority.Notice, EventKind.Single, EnabledState)(switched("Offset enabled"))
  val offsetDisabled = generic(Priority.Notice, EventKind.Single, EnabledState)(switched("Offset disabled"))
  val boolStateTrueGeneric = generic(Priority.Notice, EventKind.Single, EnabledState)(switched("Turned on"))
  val boolStateFalseGeneric = generic(Priority.Notice, EventKind.Single, EnabledState)(switched("Turned off"))
  val operationModeAutomaticGeneric = generic(Priority.Notice, EventKind.Single, FunctionState)(switched("Automatic mode"))
  val operationModeManualGeneric = generic(Priority.Notice, EventKind.Single, FunctionState)(switched("Manual mode"))
  /**
   * Same message texts as the two operation mode events above, kept as separate definitions.
   */
  val operationStateModeAutomaticGeneric = generic(Priority.Notice, EventKind.Single, FunctionState)(switched("Automatic mode"))
  val operationStateModeManualGeneric = generic(Priority.Notice, EventKind.Single, FunctionState)(switched("Manual mode"))
  val notificationChannelEnabled = generic(Priority.Notice, EventKind.Single, EnabledState)(switched("Notification channel enabled"))
  /**
   * Disabling a channel is logged as Warn, while enabling it is Notice.
   */
  val notificationChannelDisabled = generic(Priority.Warn, EventKind.Single, EnabledState)(switched("Notification channel disabled"))

  // ---- controlled functions ----
  val functionTurnedOn = typed(Priority.Notice, EventKind.Single, FunctionState).apply[FunctionName](f => s"${~~(f)} turned on.")
  /**
   * Each takes one function name, wrapped in ~~ before interpolation.
   */
  val functionTurnedOff = typed(Priority.Notice, EventKind.Single, FunctionState).apply[FunctionName](f => s"${~~(f)} turned off.")
  val controllerFunctionTurnedOn = typed(Priority.Notice, EventKind.Single, FunctionState).apply[FunctionName](f => s"${~~(f)} control turned on.")
  val controlledFunctionTurnedOff = typed(Priority.Notice, EventKind.Single, FunctionState).apply[FunctionName](f => s"${~~(f)} control turned off.")
  /**
   * Unlike the other controlled-function events, it is Error and sets the Visual channel.
   */
  val controlledFunctionError = typed(Priority.Error, EventKind.Single, FunctionState, notificationChannels = Set(Visual)).apply[FunctionName](f => s"${~~(f)} control reports an error.")
  /**
   * The intention events report a request at Info priority rather than Notice.
   */
  val controllerFunctionTurnedOnIntention = typed(Priority.Info, EventKind.Single, FunctionState).apply[FunctionName](f => s"${~~(f)} control requested to turn on.")
  val controllerFunctionTurnedOffIntention = typed(Priority.Info, EventKind.Single, FunctionState).apply[FunctionName](f => s"${~~(f)} control requested to turn off.")

  // ---- lid ----
  val lidStateChangedToOpen = typed(Priority.Notice, EventKind.Single, FunctionState).apply[FunctionName](f => s"${~~(f)} opened.")
  val lidStateChangedToLocked = typed(Priority.Notice, EventKind.Single, FunctionState).apply[FunctionName](f => s"${~~(f)} locked.")
  val lidStateChangedToUnlocked = typed(Priority.Notice, EventKind.Single, FunctionState).apply[FunctionName](f => s"${~~(f)} unlocked.")
  /**
   * Lock and unlock requests are Info, like the control intentions above.
   */
  val lidStateChangedToLockIntention = typed(Priority.Info, EventKind.Single, FunctionState).apply[FunctionName](f => s"${~~(f)} requested to lock.")
  val lidStateChangedToUnlockIntention = typed(Priority.Info, EventKind.Single, FunctionState).apply[FunctionName](f => s"${~~(f)} requested to unlock.")
  /**
   * Three arguments: function, open duration and unit. For example, Seq("Lid", "30", " s") gives
   * "Lid closed after being open for 30 s.".
   */
  val lidStateChangedToCloseGeneric = generic(Priority.Notice, EventKind.Single, FunctionState) {
    case Seq(function, openedDuration, eu) => s"$function closed after being open for $openedDuration$eu."
  }
  /**
   * Uses limit, so it takes function, limit and unit. It is Alarm with Coming kind and both Visual
   * and Audible channels, like the process value alarm limits.
   */
  val lidHasReachedHighAlarmLimitGeneric = generic(Priority.Alarm, EventKind.Coming, ValueAlarm, Set(Visual, Audible))(limit("high alarm"))

  // ---- alarm limits ----
  val pvIsInAllowedRange = generic(Priority.Notice, EventKind.Going, ValueAlarm) {
    // Takes only the function and uses the Going kind, while the Coming limit events below also
    // take limit and unit.
    case Seq(function) => s"$function is in the allowed range again."
  }
  /**
   * Warning limits set only Visual; the alarm limits add Audible.
   */
  val pvHasReachedLowWarnLimit = generic(Priority.Warn, EventKind.Coming, ValueAlarm, Set(Visual))(limit("low warning"))
  val pvHasReachedHighWarnLimit = generic(Priority.Warn, EventKind.Coming, ValueAlarm, Set(Visual))(limit("high warning"))
  val pvHasReachedLowAlarmLimit = generic(Priority.Alarm, EventKind.Coming, ValueAlarm, Set(Visual, Audible))(limit("low alarm"))
  val pvHasReachedHighAlarmLimit = generic(Priority.Alarm, EventKind.Coming, ValueAlarm, Set(Visual, Audible))(limit("high alarm"))

  // ---- users and sessions ----
  val userAdded = typed(Priority.Notice, EventKind.Single, Unspecified).apply[UserName, String]((u, role) => s"User ${~~(u)} added with role ${~~(role)}.")
  /**
   * Deletion and the PIN and password resets take only the user name; userAdded above also takes
   * the role as a String.
   */
  val userDeleted = typed(Priority.Notice, EventKind.Single, Unspecified).apply[UserName](u => s"User ${~~(u)} deleted.")
  val userPINReset = typed(Priority.Notice, EventKind.Single, Unspecified).apply[UserName](u => s"PIN of user ${~~(u)} reset.")
  val userPasswordReset = typed(Priority.Notice, EventKind.Single, Unspecified).apply[UserName](u => s"Password of user ${~~(u)} reset.")
  /**
   * Subject first, then the channel symbol, which ends the text.
   */
  val userLoggedInEvent = typed(Priority.Info, EventKind.Single, Unspecified).apply[SubjectComponent#Subject, SymbolList.Symbol]((s, c) => s"User ${~~(s)} logged in ${~~(c)}.")
  val userLoggedOutEvent = typed(Priority.Info, EventKind.Single, Unspecified).apply[SubjectComponent#Subject, SymbolList.Symbol]((s, c) => s"User ${~~(s)} logged out ${~~(c)}.")
  /**
   * Same argument types as the user login events, with "Service" in place of "User".
   */
  val serviceLoggedInEvent = typed(Priority.Info, EventKind.Single, Unspecified).apply[SubjectComponent#Subject, SymbolList.Symbol]((s, c) => s"Service ${~~(s)} logged in ${~~(c)}.")
  val serviceLoggedOutEvent = typed(Priority.Info, EventKind.Single, Unspecified).apply[SubjectComponent#Subject, SymbolList.Symbol]((s, c) => s"Service ${~~(s)} logged out ${~~(c)}.")

  // ---- system ----
  val audibleNotificationsSuspended = typed(Priority.Notice, EventKind.Single, Unspecified)("Audible notifications suspended.")
  /**
   * Definitions with a fixed text take no arguments; the message is passed in place of a formatter
   * function.
   */
  val eventSystemStarted = typed(Priority.Info, EventKind.Single, Unspecified)("Event system started.")
  /**
   * Kind Multiple, with an Int count of the events that were lost.
   */
  val eventsLostDueToHighLoad = typed(Priority.Error, EventKind.Multiple, Unspecified).apply[Int](n => s"${~~(n)} events lost due to high load.")
  /**
   * Arguments in order: the number of deleted events, then the first and last of the deleted
   * range, all Long.
   */
  val eventDatabaseOverflowEvent = typed(Priority.Warn, EventKind.Single, Unspecified).apply[Long, Long, Long](
    (n, from, to) => s"Event database full: ${~~(n)} oldest events deleted (${~~(from)} to ${~~(to)}).")
  /**
   * Old time first, then new time, both DateTime.
   */
  val systemClockChangedEvent = typed(Priority.Notice, EventKind.Single, Unspecified).apply[DateTime, DateTime](
    (oldTime, newTime) => s"System clock changed from ${~~(oldTime)} to ${~~(newTime)}.")
  /**
   * Takes the certificate's common name as a plain String; the invalid case below has a fixed text
   * without a name.
   */
  val validCertificatePresent = typed(Priority.Info, EventKind.Single, Unspecified).apply[String](cn => s"Valid certificate present for ${~~(cn)}.")
  val invalidCertificatePresent = typed(Priority.Warn, EventKind.Single, Unspecified)("Invalid certificate present.")

  // ---- maintenance: operational readiness (device name, component name) ----
  val operationalReadinessDontCare = typed(Priority.Info, EventKind.Single, Unspecified).apply[String, String]((d, c) => s"Operational readiness of ${~~(c)} of ${~~(d)} is not rated.")
  /**
   * Device name comes first in the arguments but second in the text.
   */
  val operationalReadinessGood = typed(Priority.Notice, EventKind.Single, Unspecified).apply[String, String]((d, c) => s"Operational readiness of ${~~(c)} of ${~~(d)} is good.")
  /**
   * Marginal and bad readiness rise to Warn and Alarm and add the Visual channel; not rated and
   * good stay at Info and Notice without channels.
   */
  val operationalReadinessMarginal = typed(Priority.Warn, EventKind.Single, Unspecified, notificationChannels = Set(Visual)).apply[String, String]((d, c) => s"Operational readiness of ${~~(c)} of ${~~(d)} is marginal.")
  val operationalReadinessBad = typed(Priority.Alarm, EventKind.Single, Unspecified, notificationChannels = Set(Visual)).apply[String, String]((d, c) => s"Operational readiness of ${~~(c)} of ${~~(d)} is bad.")

  // ---- maintenance: recurring tasks ----
  val recurringTaskEnabled = typed(Priority.Notice, EventKind.Single, EnabledState).apply[ItemName](t => s"Recurring task ${~~(t)} enabled.")
  val recurringTaskDisabled = typed(Priority.Notice, EventKind.Single, EnabledState).apply[ItemName](t => s"Recurring task ${~~(t)} disabled.")
  val recurringTaskAffectsQualificationEnabled = typed(Priority.Notice, EventKind.Single, EnabledState).apply[ItemName](t => s"Recurring task ${~~(t)} affects qualification.")
  val recurringTaskAffectsQualificationDisabled = typed(Priority.Notice, EventKind.Single, EnabledState).apply[ItemName](t => s"Recurring task ${~~(t)} no longer affects qualification.")
  val recurringTaskCalendarEnabled = typed(Priority.Notice, EventKind.Single, EnabledState).apply[ItemName](t => s"Calendar interval of recurring task ${~~(t)} enabled.")
  val recurringTaskCalendarDisabled = typed(Priority.Notice, EventKind.Single, EnabledState).apply[ItemName](t => s"Calendar interval of recurring task ${~~(t)} disabled.")
  /**
   * The second argument names the cycle kind. Its formatted text is capitalized to start the
   * sentence, e.g. "operation cycles" becomes "Operation cycles interval of …".
   */
  val recurringTaskCyclesEnabled = typed(Priority.Notice, EventKind.Single, EnabledState).apply[ItemName, String]((t, c) => s"${~~(c).capitalize} interval of recurring task ${~~(t)} enabled.")
  val recurringTaskCyclesDisabled = typed(Priority.Notice, EventKind.Single, EnabledState).apply[ItemName, String]((t, c) => s"${~~(c).capitalize} interval of recurring task ${~~(t)} disabled.")
  /**
   * Old interval before new interval, both Duration.
   */
  val recurringTaskCalendarIntervalChanged = typed(Priority.Notice, EventKind.Single, ValueChanged).apply[ItemName, Duration, Duration](
    (t, from, to) => s"Calendar interval of recurring task ${~~(t)} changed from ${~~(from)} to ${~~(to)}.")
  val recurringTaskCalendarReminderIntervalChanged = typed(Priority.Notice, EventKind.Single, ValueChanged).apply[ItemName, Duration, Duration](
    (t, from, to) => s"Calendar reminder of recurring task ${~~(t)} changed from ${~~(from)} to ${~~(to)}.")
  /**
   * Plural form over sequences of Duration, the type durationsLocalizer above formats as a braced
   * list.
   */
  val recurringTaskCalendarReminderIntervalsChanged = typed(Priority.Notice, EventKind.Single, ValueChanged).apply[ItemName, Seq[Duration], Seq[Duration]](
    (t, from, to) => s"Calendar reminders of recurring task ${~~(t)} changed from ${~~(from)} to ${~~(to)}.")
  /**
   * Four arguments: task, cycle kind, and the old and new UInt interval.
   */
  val recurringTaskOperationCyclesIntervalChanged = typed(Priority.Notice, EventKind.Single, ValueChanged).apply[ItemName, String, UInt, UInt](
    (t, c, from, to) => s"${~~(c).capitalize} interval of recurring task ${~~(t)} changed from ${~~(from)} to ${~~(to)}.")
  val recurringTaskOperationCyclesReminderIntervalChanged = typed(Priority.Notice, EventKind.Single, ValueChanged).apply[ItemName, String, UInt, UInt](
    (t, c, from, to) => s"${~~(c).capitalize} reminder of recurring task ${~~(t)} changed from ${~~(from)} to ${~~(to)}.")
  /**
   * Sequences of UInt, the type uIntsLocalizer formats as a braced list.
   */
  val recurringTaskOperationCyclesReminderIntervalsChanged = typed(Priority.Notice, EventKind.Single, ValueChanged).apply[ItemName, String, Seq[UInt], Seq[UInt]](
    (t, c, from, to) => s"${~~(c).capitalize} reminders of recurring task ${~~(t)} changed from ${~~(from)} to ${~~(to)}.")
  /**
   * Overdue events are Warn with Visual; the reminder events are Notice without channels.
   */
  val recurringTaskCalendarIntervalOverdue = typed(Priority.Warn, EventKind.Single, Unspecified, notificationChannels = Set(Visual)).apply[ItemName](
    t => s"Recurring task ${~~(t)} is overdue.")
  /**
   * The Duration tells how long remains until the task is due.
   */
  val recurringTaskCalendarReminderIntervalOverdue = typed(Priority.Notice, EventKind.Single, Unspecified).apply[ItemName, Duration](
    (t, due) => s"Recurring task ${~~(t)} is due in ${~~(due)}.")
  /**
   * Arguments: task, cycle kind, and the cycles counted so far.
   */
  val recurringTaskOperationCyclesIntervalOverdue = typed(Priority.Warn, EventKind.Single, Unspecified, notificationChannels = Set(Visual)).apply[ItemName, String, UInt](
    (t, c, total) => s"Recurring task ${~~(t)} is overdue after ${~~(total)} ${~~(c)}.")
  /**
   * Four arguments, with the cycle kind printed twice: task, kind, cycles remaining, and cycles
   * counted so far.
   */
  val recurringTaskOperationCyclesReminderIntervalOverdue = typed(Priority.Notice, EventKind.Single, Unspecified).apply[ItemName, String, UInt, UInt](
    (t, c, remaining, total) => s"Recurring task ${~~(t)} is due in ${~~(remaining)} ${~~(c)} (${~~(total)} ${~~(c)} so far).")
  val recurringTaskExecutionStarted = typed(Priority.Notice, EventKind.Single, Unspecified).apply[ItemName](t => s"Execution of recurring task ${~~(t)} started.")
  /**
   * A failed execution is Warn, while start and pass are Notice.
   */
  val recurringTaskExecutionFailed = typed(Priority.Warn, EventKind.Single, Unspecified).apply[ItemName](t => s"Execution of recurring task ${~~(t)} failed.")
  val recurringTaskExecutionPassed = typed(Priority.Notice, EventKind.Single, Unspecified).apply[ItemName](t => s"Execution of recurring task ${~~(t)} passed.")

  // ---- qualification ----
  val qualificationFeatureEnabledEvent = typed(Priority.Notice, EventKind.Single, Unspecified)("Qualification feature enabled.")
  val qualificationFeatureDisabledEvent = typed(Priority.Notice, EventKind.Single, Unspecified)("Qualification feature disabled.")
  /**
   * Automatic disqualification is the only Warn event with Visual in this group; manual
   * qualification changes are Notice.
   */
  val deviceAutomaticallyDisqualifiedEvent = typed(Priority.Warn, EventKind.Single, Unspecified, notificationChannels = Set(Visual))("Device automatically disqualified.")
  val deviceManuallyDisqualifiedEvent = typed(Priority.Notice, EventKind.Single, Unspecified)("Device manually disqualified.")
  val deviceManuallyQualifiedEvent = typed(Priority.Notice, EventKind.Single, Unspecified)("Device manually qualified.")
  /**
   * The disqualification triggers come as on/off pairs under EnabledState.
   */
  val disqualifyAfterHWChangeTurnedOnEvent = typed(Priority.Notice, EventKind.Single, EnabledState)("Disqualification after hardware change turned on.")
  val disqualifyAfterHWChangeTurnedOffEvent = typed(Priority.Notice, EventKind.Single, EnabledState)("Disqualification after hardware change turned off.")
  val disqualifyAfterSWChangeTurnedOnEvent = typed(Priority.Notice, EventKind.Single, EnabledState)("Disqualification after software change turned on.")
  val disqualifyAfterSWChangeTurnedOffEvent = typed(Priority.Notice, EventKind.Single, EnabledState)("Disqualification after software change turned off.")
  val disqualifyOnLowDeviceHealthTurnedOnEvent = typed(Priority.Notice, EventKind.Single, EnabledState)("Disqualification on low device health turned on.")
  val disqualifyOnLowDeviceHealthTurnedOffEvent = typed(Priority.Notice, EventKind.Single, EnabledState)("Disqualification on low device health turned off.")

  // ---- programs (execution id, program name, ...) ----
  val programStartedEvent = generic(Priority.Notice, EventKind.Single, Unspecified) {
    // The run id comes first in the sequence but is printed last: Seq("7", "Dry") gives "Program
    // Dry started (run 7).". Any other argument count does not match.
    case Seq(id, name) => s"Program $name started (run $id)."
  }
  val programResumedEvent = generic(Priority.Notice, EventKind.Single, Unspecified) {
    // Three arguments: run id, program name, and the text printed after "resumed after".
    case Seq(id, name, after) => s"Program $name resumed after $after (run $id)."
  }
  /**
   * Typed variant for an interruption of unknown length: an Int run id, then the program name.
   */
  val programResumedAfterIndeterminedDurationEvent = typed(Priority.Notice, EventKind.Single, Unspecified).apply[Int, String](
    (id, name) => s"Program ${~~(name)} resumed after an interruption of unknown duration (run ${~~(id)}).")
  /**
   * A program that was not resumed is Warn with Visual.
   */
  val programNotResumedEvent = typed(Priority.Warn, EventKind.Single, Unspecified, notificationChannels = Set(Visual)).apply[Int, String](
    (id, name) => s"Program ${~~(name)} was not resumed (run ${~~(id)}).")
  /**
   * Stop and finish take only the program name, without a run id.
   */
  val programManuallyStopped = typed(Priority.Notice, EventKind.Single, Unspecified).apply[String](name => s"Program ${~~(name)} stopped.")
  val programFinished = typed(Priority.Notice, EventKind.Single, Unspecified).apply[String](name => s"Program ${~~(name)} finished.")
  val programStepStartedEvent = generic(Priority.Info, EventKind.Single, Unspecified) {
    // Run id, program name and step, in that order.
    case Seq(id, name, step) => s"Step $step of program $name started (run $id)."
  }
  val programStepResumedEvent = generic(Priority.Info, EventKind.Single, Unspecified) {
    // Adds the step runtime as the fourth argument.
    case Seq(id, name, step, runtime) => s"Step $step of program $name resumed after $runtime (run $id)."
  }
  val programStepExecutionFunctionDisabledAlarm = generic(Priority.Alarm, EventKind.Single, Unspecified, Set(Visual, Audible)) {
    // Alarm with Visual and Audible but kind Single, unlike the Coming limit alarms. Its arguments
    // are run id, program name, step and the disabled function.
    case Seq(id, name, step, function) => s"Step $step of program $name needs $function, which is disabled (run $id)."
  }
}
