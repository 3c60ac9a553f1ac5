/*
 * Evaluates alarm state for a numeric value of type A against limits kept under the function's
 * alarm monitor element. Four optional limit variables, an internal state variable and an optional
 * enabled flag are bound at startup. When binding completes, the limits that have values are
 * loaded into an AbsoluteAlarmLimits, and the implementation's propagateStateChange then runs with
 * events suppressed. After that, a new limit value updates those limits in place, and a change of
 * internal state runs propagateStateChange again; any other change is logged as a warning.
 */
package com.renvaro.controller.common.informationmodel.logic.alarm.firmware

import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.binding._
import com.renvaro.controller.common.informationmodel.constants.{AlarmMonitorElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.events.{EventSink, LocalizerFromMetadata, RemoteAwareLocalizer}
import com.renvaro.controller.common.informationmodel.events.backends.ForwarderEventSinkComponent
import com.renvaro.controller.common.informationmodel.logic.alarm.mutable.{AbsoluteAlarmLimits, AlarmLimits}
import com.renvaro.controller.common.informationmodel.logic.alarm.{AlarmLogicEvents, AlarmPaths}
import com.renvaro.controller.common.informationmodel.messages.{Changed, Response}
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.symbollists.Alarm
import com.renvaro.controller.common.informationmodel.symbollists.Alarm.State.{AlarmHigh, AlarmLow, WarnHigh, WarnLow}
import com.renvaro.controller.common.informationmodel.variables.ValueType.BooleanValueType
import com.renvaro.controller.common.informationmodel.variables.{NumericValueType, ValueOnly, VariableMetadata, VariableValue}
import com.renvaro.controller.utils.logging.{DefaultLogging, LoggingComponent}

/**
 * Abstract functionality for alarm logic evaluation
 * @tparam A type of scalarRaw value to evaluate alarm on. Examples: Int, Long, Float, Double (etc)
*/
trait AbstractAlarmLogic[A] extends InboundVariablesActorWithLifeCycle with AlarmLogicEvents [A] with AlarmPaths with InformationModelComponent with ForwarderEventSinkComponent with LoggingComponent with DefaultLogging {

  implicit def eventSink: EventSink = ForwarderEventSink()
  def informationModelRoot:akka.actor.ActorRef

  protected[this] val internalAlarmStatePath:Path
  override protected[this] lazy val alarmPath:CanonicalPath = (functionPath / AlarmMonitorElements.AlarmMonitorElement).canonicalized

  protected[this] def functionName:String                      // Abstract, defined in implementation
  protected[this] def targetMetadata:VariableMetadata[A] // Abstract, defined in implementation
  implicit protected[this] val valueType: NumericValueType[A]
  implicit protected[this] val localizableMetadata: LocalizerFromMetadata[A]

  /**
   * Extractor built from the value type; the pattern matches below use it so they accept only
   * values that decode as A.
   */
  private[this] val VariableValueExtractor = valueType.typer

  protected[this] def propagateStateChange(suppressEvent: Boolean = false): Unit
  override val includeOwnChanges: Boolean = false
  override protected[this] lazy val valueLocalizer: RemoteAwareLocalizer[A] = localizableMetadata (targetMetadata)

  protected val externalStatePath = functionPath / AlarmMonitorElements.AlarmMonitorElement / FunctionSubElements.StateElement

  protected[this] val internalStateBV = BoundVariable(internalAlarmStatePath)(Alarm.State.ValueType)
  protected[this] val functionEnabledOBV = OptionalBoundVariable(FunctionEnabledPath)(BooleanValueType)

  // Mapping of the alarm states to the sub elements of the alarm monitor
  private[this] val AlarmStates = Seq(AlarmHigh, AlarmLow, WarnHigh, WarnLow)
  /**
   * The get throws if any of the four states has no path element, which makes construction fail
   * rather than leaving a limit unaddressed.
   */
  private[this] val alarmStateToValueElements = AlarmStates.map(state => (state, AlarmMonitorElements.pathElementForState(state).get)).toMap

  //Addressing of values
  lazy private[this] val AlarmHighPath = functionPath / AlarmMonitorElements.AlarmMonitorElement / alarmStateToValueElements(AlarmHigh)
  lazy private[this] val AlarmLowPath  = functionPath / AlarmMonitorElements.AlarmMonitorElement / alarmStateToValueElements(AlarmLow)
  lazy private[this] val WarnHighPath = functionPath / AlarmMonitorElements.AlarmMonitorElement / alarmStateToValueElements(WarnHigh)
  lazy private[this] val WarnLowPath  = functionPath / AlarmMonitorElements.AlarmMonitorElement / alarmStateToValueElements(WarnLow)

  //Bound variables of the limit values
  lazy private[this] val AlarmHighBV: OptionalBoundVariable[A] = OptionalBoundVariable(AlarmHighPath)(valueType)
  lazy private[this] val AlarmLowBV : OptionalBoundVariable[A] = OptionalBoundVariable(AlarmLowPath)(valueType)
  lazy private[this] val WarnHighBV : OptionalBoundVariable[A] = OptionalBoundVariable(WarnHighPath)(valueType)
  lazy private[this] val WarnLowBV  : OptionalBoundVariable[A] = OptionalBoundVariable(WarnLowPath)(valueType)

  /**
   * Building this Seq in the constructor forces all four lazy paths and variables; the order is
   * alarm high, alarm low, warn high, warn low.
   */
  private[this] val alarmBoundBVs = Seq(AlarmHighBV, AlarmLowBV, WarnHighBV, WarnLowBV)

  /**
   * Stays null until onBindingComplete runs, so alarmLimits also returns null before binding has
   * finished.
   */
  private[this] var _alarmLimits: AlarmLimits[A] = _

  override protected[this] def alarmLimits: AlarmLimits[A] = _alarmLimits

  /**
   * The four limit variables come first, then the internal state and the enabled flag.
   */
  override protected def initialBoundVariables: Seq[VariableWithBinding[_]] = alarmBoundBVs :+ internalStateBV :+ functionEnabledOBV

  override protected def onBindingComplete(): Unit = {
    // Only limits that currently hold a value become entries, keyed by the last element of their
    // path. For example, if just alarm high and warn low are set, the map has two entries and the
    // other two limits are left out instead of being stored as empty.
    val bounds = alarmBoundBVs.collect{
      case variable if valueOption(variable).isDefined => (variable.path.elements.last, option(variable).get)
    }.toMap
    _alarmLimits = new AbsoluteAlarmLimits[A](bounds)(valueType)  // Setting initial limits before the initial state is sent.
    super.onBindingComplete()    //notification of initial state etc. after setting the initial limits
    propagateStateChange (suppressEvent = true) //ensures we have a valid internal state to start with
  }

  override protected def afterBoundVariableChanged(changed: Changed[VariableValue[_]]): Unit = {
    // The specific handlers are tried first; any change they do not accept reaches the fallback,
    // which only logs a warning.
    boundVarMatch orElse defaultBoundVarMatch apply changed
  }

  protected[this] def boundVarMatch:PartialFunction[Response, Unit] = {

    case (changed: Changed[_])
      // Accepts a change only if its path splits into a parent equal to AlarmPath plus one last
      // element, and its new state decodes as A. A value of another type fails this guard and ends
      // up at the warning.
      if ((changed.path match { case path *:: alarmElement => AlarmPath == path case _ => false}) // checks if path is "external Alarm" Path
        && (changed.newState match { case VariableValueExtractor(value) => true case _ => false})) =>
      changed.path match {
        case path *:: alarmElement =>             // Should always be the case, see guard in "case"
          changed.newState match {
            case VariableValueExtractor(limit) =>
              // Updates the limits in place, keyed by the path element; nothing is propagated
              // here, so the state is not re-evaluated until the internal state changes.
              _alarmLimits.updateByAbsoluteVariable(alarmElement, limit)
            case _ =>
          }
      }

    // The path must equal the internal state path exactly, and the new state must be a ValueOnly
    // carrying an alarm state; any other form is logged as unknown.
    case (changed: Changed[_]) if internalAlarmStatePath == changed.path
      && (changed.newState match { case ValueOnly(Alarm.State.ValueType (value)) => true case _ => false}) =>
      propagateStateChange (suppressEvent = suppressEvents)
  }

  private def defaultBoundVarMatch:PartialFunction[Response, Unit] = {
    case msg => logger.warn("Received unknown message in firmware controlled alarm logic: " + msg)
  }

  // Events are suppressed while the function is disabled
  protected[this] def suppressEvents: Boolean = !valueOption(functionEnabledOBV).getOrElse(true)

  /**
   * Every message is handled by the bound-variable receive, which sends changes on to
   * afterBoundVariableChanged.
   */
  override def receive: Receive = receiveBoundVariable

}
