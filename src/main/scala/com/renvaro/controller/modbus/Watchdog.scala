package com.renvaro.controller.modbus

import java.io.Closeable

import akka.actor.{Actor, ActorRef, FSM, PoisonPill, Props, ReceiveTimeout}
import com.renvaro.controller.utils.akka.{AkkaLogging, NameWithSequenceNumberSupport}
import com.renvaro.controller.modbus.config.ModbusConfigComponent

import scala.concurrent.duration._

/**
  * Watchdog that periodically checks if another actor is still responsive.
  *
  * If a message is received only two things may happen.
  * The provided [[receiver]] responds with a [[Watchdog.Pong]]
  * or the watchdog will timeout.
  *
  * On timeout the underlying resource will be released by
  * closing it. The actor itself will be stopped.
  *
  * Both, the timeout and the delay between the periodical checks is configurable.
  *
  * @param receiver the actor receiving the [[Watchdog.Ping]] messages
  * @param closeable the resource, which will be closed
  *                  if the watchdog experiences a timeout
  */
final private[modbus] class Watchdog(receiver: ActorRef,
                                     closeable: Closeable,
                                     val modbusConfig: ModbusConfigComponent#ModbusConfig)
  extends Actor with AkkaLogging {

  import Watchdog._
  import context.dispatcher
  import modbusConfig.modbus._

  override def preStart(): Unit = {
    schedulePing()
  }

  def receive: Receive = {
    case DoPing =>
      logger.debug(s"Send Ping and set receive timeout to ${serialRtu.watchdog.timeout} millis")
      // The timeout is armed only while a Pong is awaited; the delay between checks never counts
      // towards it.
      context.setReceiveTimeout(serialRtu.watchdog.timeout)
      receiver ! Ping
    case Pong =>
      // If a Pong is received in time we simply schedule the next ping.
      context.setReceiveTimeout(Duration.Undefined)
      schedulePing()
    case ReceiveTimeout => // rats...
      logger.warn(s"Closing underlying closeable $closeable because parent actor ${context.parent} didn't respond for ${serialRtu.watchdog.timeout}.")
      // Close the resource before stopping, since the stop ends only this watchdog and leaves the
      // receiver running.
      closeable.close()
      context.stop(self)
  }

  private def schedulePing() = {
    logger.debug(s"Schedule Ping to be sent in ${serialRtu.watchdog.delay.toMillis} millis")
    // A single ping per cycle: the next one is scheduled only after a Pong, so pings never
    // overlap.
    context.system.scheduler.scheduleOnce(serialRtu.watchdog.delay, self, DoPing)
  }
}

/**
  * Factory for [[Watchdog]] actors,
  */
private[modbus] object Watchdog extends NameWithSequenceNumberSupport {

  private[this] val AkkaDefaultDispatcher = "akka.actor.default-dispatcher"

  /**
    * Message a [[Watchdog]] will accept.
    */
  private case object DoPing

  /**
    * Message send by a [[Watchdog]].
    *
    * @see [[FSMSupport]]
    * @see [[ActorSupport]]
    */
  private[modbus] case object Ping

  /**
    * Message a [[Watchdog]] will respond with, if the receiver
    * is still responsive.
    */
  private[modbus] case object Pong

  /**
    * Basic trait providing all required functions for a actor that want to use a [[Watchdog]].
    */
  sealed trait Support {

    this: Actor =>

    /**
     * Dead letters stand in while no watchdog runs, so stopWatchdog before startWatchdog, or
     * twice, just drops the PoisonPill.
     */
    private[this] var watchdog = context.system.deadLetters

    /**
      * Starts a [[Watchdog]] that supervises the current actor.
      *
      * The current actor must respond with a [[Pong]] to the [[Ping]]
      * messages in order to prevent that the [[Watchdog]] will close
      * the underlying data channel.
      *
      * @param modbusConfig the configuration to use
      * @param closeable the close-able of the underlying data channel for this connection
      *
      * @see [[stopWatchdog]]
      * @see [[FSMSupport]]
      * @see [[ActorSupport]]
      */
    protected[this] def startWatchdog(modbusConfig: ModbusConfigComponent#ModbusConfig, closeable: Closeable): Unit = {
      // Overwrites the reference, so call stopWatchdog first; an earlier watchdog would otherwise
      // keep running and can still close the resource.
      watchdog = context.actorOf(
        Props(new Watchdog(receiver = self, closeable, modbusConfig)).withDispatcher(AkkaDefaultDispatcher),
        nextName()
      )
    }

    /**
      * Stops the currently running watchdog by sending it a [[PoisonPill]].
      *
      * @see [[startWatchdog]]
      */
    protected[this] def stopWatchdog() = {
      watchdog ! PoisonPill
      watchdog = context.system.deadLetters
    }

    /**
     * Replies to the Ping's sender, which is the watchdog itself.
     */
    private[Watchdog] def pong() = sender() ! Pong
  }


  /**
    * Support trait for normal `Akka` actors.
    *
    * Responds with a [[Pong]] to every [[Ping]] it receives.
    *
    * @see [[FSMSupport]]
    */
  trait ActorSupport extends Support {
    this: Actor =>

    /**
      * Partial function removing the necessity for an `Akka` actor
      * to handle the [[Ping]] messages send by the [[Watchdog]].
      *
      * @example
      * {{{
      *   def receive = pingPong orElse {
      *     // Your message handling here i.e.
      *     case _ => // default
      *   }
      * }}}
      */
    final protected[this] val pingPong: Receive = {
      case Ping => pong()
    }
  }

  /**
    * Support trait for an `Akka` finite state machine.
    *
    * Responds with a [[Pong]] to every [[Ping]] it receives.
    *
    * @see [[ActorSupport]]
    *
    * @tparam State the states of the FSM
    * @tparam Data the state data
    */
  trait FSMSupport[State, Data] extends Support {
    this: FSM[State, Data] =>

    // Only Pings not matched by the current state's handler land here; a state that matches Ping
    // itself must reply with a Pong.
    whenUnhandled {
      case Event(Ping, _) =>
        pong()
        // Answering a Ping must not change the FSM's state or data.
        stay()
    }
  }
}
