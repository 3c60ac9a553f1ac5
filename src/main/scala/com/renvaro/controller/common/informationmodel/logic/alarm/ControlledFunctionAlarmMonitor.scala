/*
 * Supervises an alarm attached to a controlled function: it extends the uncontrolled monitor with
 * the function's on/off state, its set point and change rates, and alarm limits kept relative to
 * that set point. Initial responses build the relative limits and the function state, and later
 * changes update them and write back the derived offsets or absolute limits. A defer timer in the
 * information model holds the alarm disarmed after a switch-on or a set point change. The timer's
 * SetPointReached message re-arms the monitor and triggers a fresh evaluation. The companion can
 * wrap the monitor in a stopwatch-driven timer-function actor.
 */
package com.renvaro.controller.common.informationmodel.logic.alarm

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.informationmodel.constants.AlarmMonitorElements.AlarmMonitorElement
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.TimerFunctionElement
import com.renvaro.controller.common.informationmodel.events.LocalizerFromMetadata
import com.renvaro.controller.common.informationmodel.logic.alarm.mutable.{AlarmLimits, RelativeAlarmLimits}
import com.renvaro.controller.common.informationmodel.logic.{ManuallyControlledStopwatchActor, StopwatchControllingTimerFunctionActor, TimerFunctionActor}
import com.renvaro.controller.common.informationmodel.messages.{SessionData, _}
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.symbollists.Alarm.State.Idle
import com.renvaro.controller.common.informationmodel.symbollists.State.On
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, State}
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.common.informationmodel.variables.ValueType.DurationValueType
import com.renvaro.controller.utils.logging.LoggerFactory
import org.joda.time.Duration

import scala.collection.breakOut

class ControlledFunctionAlarmMonitor[A: NumericValueType : LocalizerFromMetadata] private[alarm](informationModelRoot: ActorRef,
                                                                                                 functionPath: Path,
                                                                                                 alarmPath: Path,
                                                                                                 functionName: String,
                                                                                                 pvMetadata: VariableMetadata[A])
  extends UncontrolledFunctionAlarmMonitor[A](informationModelRoot, functionPath, alarmPath, functionName: String, pvMetadata) {

  type InformationmodelUpdateFunction = PartialFunction[Response, Seq[AddressedV2[Write[_]]]]

  /**
   * Stays null until processInitialChanges runs initializeFunctionState; isOn is false until then.
   */
  private[this] var functionState: State.Symbol = _
  /**
   * Created in initAlarmLimitsByOffsets, so refreshDisarm, functionSpChanged and the rate handlers
   * rely on the initial changes having arrived first.
   */
  private[this] var _alarmLimits: RelativeAlarmLimits[A] = _
  // false while the defer timer is running and alarms are held back
  @inline private[this] var isArmed = true
  /**
   * Built from the parent's own subscriptions, not this class's override, minus the absolute limit
   * paths, so initial limit responses fall into the controlled group.
   */
  private[this] lazy val commonPaths = super.subscribes.withFilter(sub => !AlarmLimitPaths.contains(sub.path)).map(_.path)

  protected[this] def isOn = functionState == On

  /**
   * The alarm counts as enabled only when the parent agrees and the function state is On.
   */
  override protected[this] def isEnabled = super.isEnabled && isOn

  override protected[this] def alarmLimits: AlarmLimits[A] = _alarmLimits

  /**
   * The function state subscription goes through the default system session and ignores the
   * monitor's own changes. The set point, both rates and every alarm offset use the parent's
   * subscribe helper.
   */
  override protected[this] def subscribes = super.subscribes ++ Seq(
  AddressedV2(FunctionStatePath, SessionData.defaultSystem, Subscribe(SubscriptionProperties.forVariableValue(includeOwnChanges = false)(State.ValueType))),
  subscribe(FunctionSpPath),
  subscribe(ChangeRatePath),
  subscribe(DecreaseRatePath)) ++
  AlarmOffsetPaths.map(path => subscribe(path))

  private[this] def receiverSetPointReached: Receive = {
    // Sent once the defer time has elapsed: re-arm, then evaluate with no extra writes.
    case TimerFunctionActor.SetPointReached =>
      stopDeferTimer()
      evaluateAndUpdateModel(Seq.empty)
  }

  override protected[this] def processInitialChanges(changes: Seq[Response]): Unit = {
    // Common paths go to the parent's initValue. The rest are split into offsets and a path-keyed
    // map, of which only the set point, the rates and the function state are read.
    val (commonInits, controlledInits) = changes.partition(response => commonPaths.contains(response.path))
    val (offsets, rest) = controlledInits.partition(response => AlarmOffsetPaths.contains(response.path))
    val changeMap: Map[Path, Response] = rest.map(response => response.path -> response)(breakOut)
    commonInits.foreach(super.initValue)
    // Requires a Changed response without a previous value at the set point path; otherwise the
    // lookup or the pattern throws.
    val Changed(FunctionSpPath, None, VariableValueExtractor(sp)) = changeMap(FunctionSpPath)
    val rates: Map[Path, VariableValue[A]] = changeMap.collect {
      case (path@(ChangeRatePath | DecreaseRatePath), Changed(_, None, VariableValueExtractor(value))) =>
        path -> value
    }(breakOut)
    // The change rate is mandatory here, while the decrease rate stays optional.
    val changeRate = rates(ChangeRatePath)
    val decreaseRate = rates.get(DecreaseRatePath)
    val alarmWrites = initAlarmLimitsByOffsets(offsets, sp, changeRate, decreaseRate)
    initializeFunctionState {
      changeMap(FunctionStatePath)
    }
    // While the function is off, the defer timer is stopped and the monitor armed, so the timer and
    // the armed flag start in a known state before the first evaluation.
    if (!isOn) {
      stopDeferTimer()
    }
    // The alarm writes derived from the offsets are handed to the first evaluation.
    evaluateAndUpdateModel(alarmWrites)
  }

  /**
    * Set the alarm limits according to the current function set point and the alarm offsets and change rates.
    *
    * @param changes             the changes regarding the initialization of the alarm offsets
    * @param initialSp           the initial function set point
    * @param initialChangeRate   the initial change rate
    * @param initialDecreaseRate the initial decrease rate, if present
    * @return the initial alarm limit writes
    */
  private[this] def initAlarmLimitsByOffsets(changes: Seq[Response], initialSp: VariableValue[A], initialChangeRate: VariableValue[A], initialDecreaseRate: Option[VariableValue[A]]): Seq[AddressedV2[Write[_]]] = {
    val initialOffsets: Map[PathElement, VariableValue[A]] = changes.withFilter {
      // Responses reporting a path under the alarm as not found are dropped, so only offsets that
      // exist feed the limits.
      case PathNotFound(AlarmPath *:: _, AlarmPath, _) => false
      case _ => true
    }.map {
      // The key is the path remainder after AlarmPath, the same element that later updates read
      // with path.last.
      case Changed(AlarmPath *:: offsetElement, None, VariableValueExtractor(value)) =>
        offsetElement -> value
    }(breakOut)
    _alarmLimits = new RelativeAlarmLimits[A](initialOffsets, initialSp, initialChangeRate, initialDecreaseRate)
    _alarmLimits.absoluteValueWrites(AlarmPath)
  }

  /**
    * Initialize the function state.
    */
  private[this] def initializeFunctionState: PartialFunction[Response, Unit] = {
    // Applied directly, so a missing or differently shaped state response throws instead of being
    // skipped.
    case Changed(FunctionStatePath, None, value@ValueOnly(State(functionState))) =>
      this.functionState = functionState
      if (isOn) {
        // A function already on at start gets its defer timer set up immediately, under the
        // subject of the state value.
        refreshDisarm(DefaultSessionData(value.subjectId))
      }
  }

  override protected[this] def processChanges(changes: Seq[Response]): Unit = {
    // These shouldn't be written via WriteMultiple, because the set point change would cause an alarm limit change
    // calculated from the change before.
    val (alarmOffsetChanges, temp) = changes.partition(response => AlarmOffsetPaths.contains(response.path))
    val (alarmLimitChanges, others) = temp.partition(response => AlarmLimitPaths.contains(response.path))
    val (functionSpChange, updateChanges) = others.partition(_.path == FunctionSpPath)
    // Throws IllegalArgumentException when any limit or offset change arrives together with a set
    // point change.
    require(alarmLimitChanges.++(alarmOffsetChanges).isEmpty || !functionSpChange.exists(_.path == FunctionSpPath),
      "Alarm limits/offsets and function set point MUST not be changed within one WriteMultiple!")
    // Limit or offset writes come first, then the absolute writes recomputed from any new set
    // point.
    val alarmWrites = extractAlarmWrites(alarmLimitChanges, alarmOffsetChanges) ++ functionSpChange.flatMap(functionSpChanged)

    // Captured before applying the updates, so only an off-to-on transition triggers
    // refreshDisarm; switching off does not touch the timer here.
    val wasOff = !isOn
    updateChanges.foreach(valueChanged)
    // Switched on?
    if (wasOff && isOn) {
      refreshDisarm(SessionData.defaultSystem)
    }
    evaluateAndUpdateModel(alarmWrites)
  }

  protected[this] def functionSpChanged: PartialFunction[Response, Seq[AddressedV2[Write[_]]]] = {
    // A new set point moves every limit, may call for a new delay, and rewrites all absolute
    // limits.
    case Changed(FunctionSpPath, _, VariableValueExtractor(newSp)) =>
      _alarmLimits.updateAlarmsBySpVariable(newSp)
      refreshDisarm(DefaultSessionData(newSp.subjectId))
      _alarmLimits.absoluteValueWrites(AlarmPath)
  }

  /**
   * Rates are tried first, then the function state, then the parent's handlers; the ascription
   * gives the pattern block its partial-function type.
   */
  override protected[this] def valueChanged: PartialFunction[Response, Unit] = ({
    case Changed(ChangeRatePath, _, VariableValueExtractor(rate)) =>
      _alarmLimits.changeRateVariable_=(rate)
    case Changed(DecreaseRatePath, _, VariableValueExtractor(rate)) =>
      _alarmLimits.decreaseRateVariable_=(rate)
  }: PartialFunction[Response, Unit]) orElse functionStateChanged orElse super.valueChanged

  protected[this] def functionStateChanged: PartialFunction[Response, Unit] = {
    // Unlike initialization this only stores the state; processChanges decides whether to disarm.
    case Changed(FunctionStatePath, _, ValueOnly(State(functionState))) =>
      this.functionState = functionState
  }

  /**
    * Extract alarm writes to be written to information model after a limit or offset change (if any).
    *
    * @param alarmLimitChanges  a sequence of changes for absolute alarm limits
    * @param alarmOffsetChanges a sequence of changes for alarm offsets (set points)
    * @return the resulting offset or absolute alarm limit writes if any
    */
  private[this] def extractAlarmWrites(alarmLimitChanges: Seq[Response], alarmOffsetChanges: Seq[Response]) = {
    // Throws IllegalArgumentException if absolute limits and offsets change together.
    require(alarmLimitChanges.isEmpty || alarmOffsetChanges.isEmpty, "Absolute alarm limits and alarm offsets MUST not be changed within one WriteMultiple!")
    if (alarmLimitChanges.nonEmpty) {
      alarmLimitChanges.foreach {
        // An absolute limit change recalculates the offset under the same element name, and the
        // offsets are written back.
        case Changed(path, _, VariableValueExtractor(limit)) => _alarmLimits.updateByAbsoluteVariable(path.last, limit)
      }
      _alarmLimits.offsetWrites(AlarmPath)
    } else if (alarmOffsetChanges.nonEmpty) {
      alarmOffsetChanges.foreach {
        // An offset change recalculates the absolute limit, and the absolute values are written
        // back.
        case Changed(path, _, VariableValueExtractor(offset)) => _alarmLimits.updateByOffsetVariable(path.last, offset)
      }
      _alarmLimits.absoluteValueWrites(AlarmPath)
    } else {
      Seq.empty[AddressedV2[Write[A]]]
    }
  }

  private[this] def stopDeferTimer(): Unit = {
    // Uses the default system session without a subject.
    informationModelRoot ! AddressedV2(AlarmTimerCmdPath, SessionData.defaultSystem, Write(VariableValue(Cmd.Stop)(Cmd.ValueType)))
    isArmed = true
  }

  // Starts the defer timer if the limits ask for a delay, otherwise stops it
  private[this] def refreshDisarm(sessionData: SessionData): Unit = {
    // The delay comes from the limits for the current target. For 5000 the timer set point becomes
    // 5000 ms and Start is sent only if armed, so a running timer just gets its new set point. For
    // 0 or less the set point becomes zero, the timer is stopped, and the monitor is armed.
    val deferForMillis = _alarmLimits.deferMillis(target)
    if (deferForMillis > 0) {
      informationModelRoot ! AddressedV2(AlarmTimerSpPath, sessionData, Write(VariableValue(Duration.millis(deferForMillis))(DurationValueType, sessionData.subjectId)))
      if (isArmed) {
        informationModelRoot ! AddressedV2(AlarmTimerCmdPath, sessionData, Write(VariableValue(Cmd.Start)(Cmd.ValueType, sessionData.subjectId)))
        isArmed = false
      }
    } else {
      informationModelRoot ! AddressedV2(AlarmTimerSpPath, sessionData, Write(VariableValue(Duration.ZERO)(DurationValueType, sessionData.subjectId)))
      informationModelRoot ! AddressedV2(AlarmTimerCmdPath, sessionData, Write(VariableValue(Cmd.Stop)(Cmd.ValueType, sessionData.subjectId)))
      isArmed = true
    }
  }

  /**
    * Reports the alarm as idle while currently disarmed.
    */
  override protected[this] def evaluate(): Seq[AddressedV2[Write[_]]] =
    // While disarmed the parent's evaluation is skipped and the state is written as Idle through
    // updateStateDelayed.
    if (isArmed) {
      super.evaluate()
    } else {
      updateStateDelayed(Idle)
    }

  override protected[this] def evaluateAndUpdateModel(adjustmentWrites: Seq[AddressedV2[Write[_]]]): Unit =
    super.evaluateAndUpdateModel(adjustmentWrites)

  /**
   * SetPointReached is handled before the parent's handlers in both the initialize and the
   * monitoring behaviour.
   */
  override protected[this] def initialize = receiverSetPointReached orElse super.initialize

  override protected[this] def monitoring = receiverSetPointReached orElse super.monitoring

}

object ControlledFunctionAlarmMonitor {

  def props[A: NumericValueType : LocalizerFromMetadata](informationModelRoot: ActorRef,
                                                         functionPath: Path,
                                                         functionName: String,
                                                         pvMetadata: VariableMetadata[A])
                                                        (implicit loggerFactory: LoggerFactory): Props =
    // The alarm path is the function path followed by the alarm monitor element.
    Props[ControlledFunctionAlarmMonitor[A]](new ControlledFunctionAlarmMonitor[A](informationModelRoot,
      functionPath, functionPath / AlarmMonitorElement, functionName, pvMetadata))

  def props[A: NumericValueType : LocalizerFromMetadata](upTimePath: CanonicalPath,
                                                         informationModelRoot: ActorRef,
                                                         functionPath: Path,
                                                         functionName: String,
                                                         pvMetadata: VariableMetadata[A])
                                                        (implicit loggerFactory: LoggerFactory): Props = {
    // Given the receiver, builds a manually controlled stopwatch on the uptime path.
    def stopWatchProps(receiver: ActorRef): Props =
      ManuallyControlledStopwatchActor.props(informationModelRoot, upTimePath, receiver)

    val alarmProps = props(informationModelRoot, functionPath, functionName, pvMetadata)
    // The monitor runs under a timer-function actor at the alarm's timer element, with the runtime
    // offset disabled.
    StopwatchControllingTimerFunctionActor.props(informationModelRoot,
      functionPath / AlarmMonitorElement / TimerFunctionElement,
      stopWatchProps, alarmProps, useRuntimeOffset = false)
  }
}
