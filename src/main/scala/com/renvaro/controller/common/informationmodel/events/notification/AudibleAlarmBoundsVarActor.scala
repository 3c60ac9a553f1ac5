/*
 * Keeps four audible-alarm variables bound from the information model: the enabled flag, the
 * channel state, and the timer Sp and Pv durations. Whenever any of them changes, it sends a
 * snapshot of all four to its parent actor. The variables are registered through
 * initialBoundVariables, bindings start once in the constructor, and updates arrive through
 * receiveBoundVariable. Changes written by this actor itself are delivered back as well.
 */
package com.renvaro.controller.common.informationmodel.events.notification

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.informationmodel.binding.{BoundVariable, InboundVariablesActorWithLifeCycle}
import com.renvaro.controller.common.informationmodel.events.notification.NotificationBarActor.Message
import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.renvaro.controller.common.informationmodel.structure.{NotificationChannelPathSupport, Path}
import com.renvaro.controller.utils.akka.{AkkaLogging, NameWithSequenceNumberSupport}
import org.joda.time.Duration

/**
 * Binds the audible alarm variables and reports their state to the parent actor
 */
private[notification] final class AudibleAlarmBoundsVarActor(val informationModelRoot: ActorRef, val notificationsPath: Path)
  extends InboundVariablesActorWithLifeCycle with AkkaLogging  with NotificationChannelPathSupport {

  private[this] val audibleAlarmEnabled = BoundVariable[Boolean](AudibleAlarmEnabledPath)(ValueType.BooleanValueType)
  private[this] val audibleAlarmState = BoundVariable[NotificationChannel.State.Symbol](AudibleAlarmStatePath)(NotificationChannel.State.ValueType)
  private[this] val audibleAlarmTimerSp = BoundVariable[Duration](AudibleAlarmTimerSpPath)(ValueType.DurationValueType)
  private[this] val audibleAlarmTimerPv = BoundVariable[Duration](AudibleAlarmTimerPvPath)(ValueType.DurationValueType)

  /**
   * Every variable listed here is bound when the actor starts, so a variable left out would never
   * be updated or reported.
   */
  override protected val initialBoundVariables: Seq[BoundVariable[_]] = Seq(audibleAlarmEnabled, audibleAlarmState, audibleAlarmTimerPv, audibleAlarmTimerSp)

  override protected def onBoundVariablesChanged() = {
    // Sends all four current values together rather than only the one that changed, so the parent
    // always gets a complete state.
    context.parent ! Message.AudibleAlarmState(value(audibleAlarmEnabled), value(audibleAlarmState), value(audibleAlarmTimerPv), value(audibleAlarmTimerSp))
  }

  /**
   * Only bound-variable updates are handled; any other message is unhandled.
   */
  override def receive: Receive = receiveBoundVariable

  //receive own changes
  override val includeOwnChanges = true

  // Called after the fields above are defined, because Scala initializes vals in order and earlier
  // fields would still be null here.
  initializeBindings()
}

private[notification] object AudibleAlarmBoundsVarActor extends NameWithSequenceNumberSupport {
  /**
   * Builds the actor through a closure over both arguments, so the Props carries the root actor
   * and path to each new instance.
   */
  def props(informationModelRoot: ActorRef, notificationsPath: Path): Props = {
    Props(new AudibleAlarmBoundsVarActor(informationModelRoot, notificationsPath))
  }
}
