/*
 * Builds alarm events for a monitored variable and sends them to an event sink; the class that
 * mixes this in supplies the function name, variable metadata, value localizer, limits and paths.
 * eventOptForAlarmState picks the event for an alarm state. When a limit applies, createEvent
 * fills that event with the function name, the limit value and the unit. submitAlarmEvent sends
 * the event without waiting. alarmEventFuture instead returns a Future that completes with the
 * sink's acknowledgement. Both send paths cast this to EventSinkComponent, so the class that mixes
 * this in must also implement it.
 */
package com.renvaro.controller.common.informationmodel.logic.alarm

import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.auth.{SubjectId, SystemSubjectId}
import com.renvaro.controller.common.informationmodel.events.GenericEventDefinition.Ev
import com.renvaro.controller.common.informationmodel.events.{EventAdded, GenericEventDefinition, _}
import com.renvaro.controller.common.informationmodel.logic.alarm.mutable.AlarmLimits
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.symbollists.{Alarm, EventVisibility}
import com.renvaro.controller.common.informationmodel.variables.SymbolList.Symbol
import com.renvaro.controller.common.informationmodel.variables.{UnhandledSymbolException, ValueType, VariableMetadata}
import com.renvaro.controller.utils.formatter.Formatter
import com.renvaro.controller.utils.logging.Logger

import scala.concurrent.Future

trait AlarmLogicEvents[A] {

  protected[this] def functionName: String

  protected[this] def targetMetadata: VariableMetadata[A]

  protected[this] def valueLocalizer: RemoteAwareLocalizer[A]

  def AlarmPath: CanonicalPath

  protected[this] def alarmLimits: AlarmLimits[A]

  protected[this] def functionPath: Path

  /**
   * Built once when the trait is initialised, from functionName and targetMetadata, and reused as
   * the name and unit arguments of the events created here.
   */
  val localizableName = RemoteLocalizableValue(functionName, RemoteAwareLocalizer.simpleValueTypeLocalizer(ValueType.StringValueType, Formatter.StringFormatter))
  val localizableEU = RemoteLocalizableValue(euWithBlank(targetMetadata.eu), RemoteAwareLocalizer.simpleValueTypeLocalizer(ValueType.StringValueType, Formatter.StringFormatter))

  /**
   * Events get the subject wrapped in Some and the given visibility. They take three localized
   * arguments in fixed order: name, value, unit. The value is formatted through valueLocalizer.
   */
  protected def createEvent[ED <: GenericEventDefinition](eventDefinition: ED, context: CanonicalPath, subjectId: SubjectId, eventVisibility: EventVisibility.Symbol = EventVisibility.Service, value: A): Ev[ED] = {
    eventDefinition.apply(
      context,
      Some(subjectId),
      visibility = eventVisibility)(
        localizableName,
        RemoteLocalizableValue(value, valueLocalizer),
        localizableEU
    )
  }

  /**
   * Visibility for each alarm state, looked up in eventOptForAlarmState; a state missing from the
   * map makes that lookup throw NoSuchElementException. Subclasses may override it, as
   * ComQualityAlarmMonitor does.
   */
  val eventVisibility: Map[Alarm.State.Symbol, EventVisibility.Symbol] = Map[Alarm.State.Symbol, EventVisibility.Symbol](
    Alarm.State.Idle -> EventVisibility.General,
    Alarm.State.WarnLow -> EventVisibility.General,
    Alarm.State.WarnHigh -> EventVisibility.General,
    Alarm.State.AlarmLow -> EventVisibility.General,
    Alarm.State.AlarmHigh -> EventVisibility.General
  )

  /**
   * Always returns Some. With no limit for the state, the result is the in-allowed-range event
   * carrying only the name. Otherwise the state selects a reached-limit event carrying that limit;
   * for example, AlarmHigh with limit 90 gives pvHasReachedHighAlarmLimit with value 90.
   */
  protected def eventOptForAlarmState(state: Alarm.State.Symbol)(implicit logger: Logger): Option[Event] = {
    val context: CanonicalPath = AlarmPath
    Some(
      alarmLimits.alarmLimitOptByState(state, logger).fold[Event](
        //-> no ev limit -> alarm idle
        Events.pvIsInAllowedRange(context, Some(SystemSubjectId.default))(localizableName)
      )(
        limit => {

          val ev: Event = state match {
            case Alarm.State.WarnLow => createEvent(Events.pvHasReachedLowWarnLimit, context, SystemSubjectId.default, eventVisibility(state), limit)
            case Alarm.State.WarnHigh => createEvent(Events.pvHasReachedHighWarnLimit, context, SystemSubjectId.default, eventVisibility(state), limit)
            case Alarm.State.AlarmLow => createEvent(Events.pvHasReachedLowAlarmLimit, context, SystemSubjectId.default, eventVisibility(state), limit)
            case Alarm.State.AlarmHigh => createEvent(Events.pvHasReachedHighAlarmLimit, context, SystemSubjectId.default, eventVisibility(state), limit)
            // Any other state for which alarmLimits still returns a limit throws
            // UnhandledSymbolException out of this method.
            case symbol => throw new UnhandledSymbolException(symbol)
          }
          ev
        }
      )
    )
  }

  //creates an event for the alarm state and submits it to the event sink
  protected def submitAlarmEvent(state: Alarm.State.Symbol)(implicit logger: Logger): Unit = {

    // Nothing is awaited here, and a failed cast to EventSinkComponent throws ClassCastException
    // to the caller.
    eventOptForAlarmState(state).foreach {
      ev =>
        //the target always has to implement an EventSinkComponent
        ev.submit()(this.asInstanceOf[EventSinkComponent].eventSink)
    }
  }

  /**
   * Unlike submitAlarmEvent, the result is the Future from acknowledgedSubmit, using the implicit
   * timeout, so callers can react to whether the sink accepted the event.
   */
  protected def alarmEventFuture(state: Alarm.State.Symbol, logger: Logger)(implicit timeout: Timeout): Future[EventAdded] = {

    eventOptForAlarmState(state)(logger).map(
      //the target always has to implement an EventSinkComponent
      ev => this.asInstanceOf[EventSinkComponent].eventSink.acknowledgedSubmit(ev)
    ) match {
      case Some(f: Future[EventAdded]) => f

      case None => Future.failed(new IllegalArgumentException(s"Alarm Event could not be created."))

    }
  }
}
