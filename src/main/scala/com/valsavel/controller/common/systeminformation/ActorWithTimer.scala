package com.valsavel.controller.common.systeminformation

import akka.actor.{Actor, Cancellable}

import scala.concurrent.duration.{DurationLong, FiniteDuration}

object ActorWithTimer {

  private case object Tick

}

private[systeminformation] abstract class ActorWithTimer extends Actor {

  import context.dispatcher

  // Sends a Tick to this actor right away and then every tickInterval
  private[this] var scheduler: Cancellable = context.system.scheduler.schedule(0L seconds, tickInterval) {
    self ! ActorWithTimer.Tick
  }

  /**
   * The scheduler reads this during superclass construction, so implement it as a def or constant,
   * not a plain val.
   */
  def tickInterval: FiniteDuration

  protected[this] def synchronize(): Unit

  override def postStop(): Unit = {
    // Stops ticks from being sent to this actor after it has stopped.
    scheduler.cancel()
    super.postStop()
  }

  override def receive: Receive = {
    case ActorWithTimer.Tick ⇒ synchronize()
    // Any other message is ignored
    case _ ⇒
  }

}
