/*
 * Schedules writes of clock values into the information model and returns a Cancellable for each.
 * `localTime` creates an update actor and ticks it with UpdateTime every second, starting at once.
 * `nanoTime` needs no actor: a scheduled closure writes System.nanoTime, converted to a Joda
 * duration, to one path every `resolution`.
 */
package com.renvaro.controller.common.informationmodel.logic

import akka.actor.{ActorRef, ActorSystem, Cancellable}
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, SessionData, Write}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.akka.DeathwatchActionActor
import com.renvaro.controller.utils.time._
import org.joda.time.DateTime

import scala.concurrent.ExecutionContext
import scala.concurrent.duration._

/**
  * Scheduled tasks that write the system clock into the information model.
  */
object SystemClockTask {
  def localTime(informationModel: ActorRef,
                basePath: Path,
                localNow: => DateTime = DateTime.now())(
                 implicit actorSystem: ActorSystem,
                 executionContext: ExecutionContext): Cancellable = {
    // A death-watch actor further down cancels the tick if this actor stops by itself, so ticks
    // are not sent to a dead actor.
    val ref = actorSystem.actorOf(LocalTimeUpdateActor.props(informationModel, basePath, localNow))
    val tickCancellable = actorSystem.scheduler.schedule(
      initialDelay = Duration.Zero,
      interval = 1.seconds,
      receiver = ref,
      LocalTimeUpdateActor.UpdateTime)
    // stop tick when the actor dies
    actorSystem.actorOf(DeathwatchActionActor.props(ref, { () => tickCancellable.cancel(); () }))

    new Cancellable {
      // The update actor is stopped only when this call actually cancels the tick; a repeated
      // cancel returns false and does nothing more.
      override def cancel(): Boolean = {
        if(tickCancellable.cancel()) {
            actorSystem.stop(ref); true } else false
        }

      override def isCancelled: Boolean = tickCancellable.isCancelled
    }
  }

  def nanoTime(informationModel: ActorRef, nanoTimePath: Path, resolution: FiniteDuration = 500.millis)(
    implicit actorSystem: ActorSystem,
    executionContext: ExecutionContext): Cancellable = {
    actorSystem.scheduler.schedule(initialDelay = Duration.Zero, interval = resolution) {
      // Every tick writes with the default system session data, so with the default 500 ms the
      // value changes twice per second.
      val data = SessionData.defaultSystem
      informationModel !
        AddressedV2(nanoTimePath, data, Write(VariableValue(System.nanoTime().nanos.asJoda)(ValueType.DurationValueType)))
    }
  }
}
