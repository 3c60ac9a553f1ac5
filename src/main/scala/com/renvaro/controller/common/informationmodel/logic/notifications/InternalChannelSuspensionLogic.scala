package com.renvaro.controller.common.informationmodel.logic.notifications

import akka.actor.{ActorRef, Props}
import akka.pattern.{Backoff, BackoffSupervisor}
import com.renvaro.controller.common.informationmodel.constants.BaseElements.EventLogElement
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.TimerFunctionElement
import com.renvaro.controller.common.informationmodel.constants.NotificationElements.{NotificationsElement, ChannelsElement}
import com.renvaro.controller.common.informationmodel.logic.{SuspensionStopwatchActor, TimerFunctionActor}
import com.renvaro.controller.common.informationmodel.realm.SystemRealm
import com.renvaro.controller.common.informationmodel.structure._

import scala.concurrent.duration._

object InternalChannelSuspensionLogic {
  /**
   * Restart delays double from 500 ms (1 s, 2 s, 4 s) and are capped at 5 s; each is stretched by
   * up to 20% at random.
   */
  val MinBackoff = 500.millis
  val MaxBackoff = 5.seconds
  val RandomFactor = 0.2

  case class EnabledState(active: Boolean)

  val Enabled = EnabledState(true)
  val Disabled = EnabledState(false)

   // Private, so callers only get the backoff-supervised, timer-wrapped instance built by the
   // public props.
   private def props(informationModelRoot: ActorRef, channelReference: String, internalPath: Option[Path], systemRealm: SystemRealm): Props =
    Props(new InternalChannelSuspensionLogic(informationModelRoot, channelReference, internalPath, systemRealm))

  def props(channelName: String, informationModelRoot: ActorRef, internalPathOpt: Option[Path], systemRealm: SystemRealm, upTimePath: CanonicalPath): Props = {
    val ChannelPath = systemRealm.resolvePath(EventLogElement / NotificationsElement / ChannelsElement / ChildReference(channelName))
    // Left open in its ActorRef so TimerFunctionActor can supply that reference when it creates
    // the stopwatch.
    val stopWatchProps = SuspensionStopwatchActor.props(informationModelRoot, upTimePath, ChannelPath, _: ActorRef)
    val suspenderProps = props(informationModelRoot, channelName, internalPathOpt, systemRealm)

    // Restarts the suspension logic with a randomized exponential backoff when it fails
    val supervisedProps = BackoffSupervisor.props(Backoff.onFailure(
      suspenderProps,
      childName = "internal-channel-suspension-logic",
      minBackoff = MinBackoff,
      maxBackoff = MaxBackoff,
      randomFactor = RandomFactor
    ))

    // The timer sits under this channel's own path; both stopwatch and supervised suspender are
    // handed to it.
    TimerFunctionActor.props(informationModelRoot, ChannelPath / TimerFunctionElement, stopWatchProps, supervisedProps, useRuntimeOffset = false)
  }
}
