/*
 * Watches the firmware communication quality variable through UncontrolledFunctionAlarmMonitor,
 * with the alarm element placed under functionPath. updateStateDelayed records each new state at
 * once. A change to a non-idle state also sends an acknowledged alarm event. When that Future
 * completes, AlarmLow publishes a FatalErrorException on the actor system event stream, and other
 * states are logged as warnings; a note is appended if sending failed. The companion object builds
 * Props for this actor.
 */
package com.renvaro.controller.common.informationmodel.logic.alarm

import akka.actor.{ActorRef, Props}
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.constants.AlarmMonitorElements
import com.renvaro.controller.common.informationmodel.events.{EventAdded, LocalizerFromMetadata}
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Write}
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.symbollists.{Alarm, EventVisibility}
import com.renvaro.controller.common.informationmodel.variables.SymbolList.Symbol
import com.renvaro.controller.common.informationmodel.variables.{NumericValueType, VariableMetadata}
import com.renvaro.controller.utils.environment.FatalErrorException

import scala.util.{Failure, Success}

/**
  * Alarm monitor for the firmware communication quality.
  * Sends an alarm event on each change to a non-idle state and
  * publishes a fatal error on a low alarm.
  *
  * @tparam A type of the pvMetadata
  */
class ComQualityAlarmMonitor[A: NumericValueType: LocalizerFromMetadata](
  informationModelRoot: ActorRef,
  functionPath: Path,
  functionName: String,
  pvMetadata: VariableMetadata[A]
)(implicit timeout: Timeout) extends UncontrolledFunctionAlarmMonitor[A](
  informationModelRoot,
  functionPath,
  functionPath / AlarmMonitorElements.AlarmMonitorElement,
  functionName,
  pvMetadata
) {

  import scala.concurrent.ExecutionContext.Implicits.global

  /**
   * Replaces the trait's General visibility, so every alarm state event from this monitor is
   * Service-only.
   */
  override val eventVisibility: Map[Alarm.State.Symbol, EventVisibility.Symbol] = Map[Alarm.State.Symbol, EventVisibility.Symbol](
    Alarm.State.Idle -> EventVisibility.Service,
    Alarm.State.WarnLow -> EventVisibility.Service,
    Alarm.State.WarnHigh -> EventVisibility.Service,
    Alarm.State.AlarmLow -> EventVisibility.Service,
    Alarm.State.AlarmHigh -> EventVisibility.Service
  )

  /**
   * Acts only on a change. For example, WarnLow to AlarmLow sends the AlarmLow event and sets
   * state; AlarmLow to AlarmLow does nothing; AlarmLow to Idle sets state with no event or log.
   */
  override def updateStateDelayed(newState: Alarm.State.Symbol): Seq[AddressedV2[Write[Alarm.State.Symbol]]] = {

    // Called from the Future callback, after the send outcome is known; the text appended tells
    // whether the event reached the event log.
    def logAndPublishFatalErrorIfNeeded(newState: Alarm.State.Symbol, additionalText: String): Unit = {
      newState match {
        case Alarm.State.AlarmLow =>
          context.system.eventStream.publish(
            new FatalErrorException(
              s"Firmware communication quality not sufficient.$additionalText"
            )
          )

        case Alarm.State.WarnLow =>
          logger.warn(s"Bad communication quality warning.$additionalText")

        case _ =>
          logger.warn(s"Communication quality event created.$additionalText")
      }
    }

    if(state != newState) {
      if(newState != Alarm.State.Idle ) {
        // The callback runs on the global execution context; the fatal error for AlarmLow is
        // published whether or not the event was acknowledged.
        alarmEventFuture(newState, logger)(timeout).onComplete {
          case Success(_) =>
            logAndPublishFatalErrorIfNeeded(newState, "")
          case Failure(_) =>
            logAndPublishFatalErrorIfNeeded(
              newState,
              " However, the respective alarm event could not be sent to the event log actor."
            )
        }
      }
      // Set without waiting for the Future, so the next call compares against the new state even
      // while its event is still pending.
      state = newState
    }
    // No delayed writes are returned for the state change.
    Seq.empty
  }

}

object ComQualityAlarmMonitor {

  /**
   * Props wraps the constructor call, capturing the implicit type class instances and timeout
   * given here.
   */
  def props[A: NumericValueType : LocalizerFromMetadata](
    informationModelRoot: ActorRef,
    functionPath: Path,
    functionName: String,
    pvMetadata: VariableMetadata[A]
  )(implicit timeout: Timeout): Props = Props(
    new ComQualityAlarmMonitor(
      informationModelRoot,
      functionPath,
      functionName,
      pvMetadata)
  )
  
}
