/*
 * Keeps a firmware watchdog alive by writing Start to a command variable in the information model
 * and waiting for it to be reset to Nothing. At start the actor subscribes to the delay and state
 * variables. Once a delay arrives it subscribes to the command variable, and the first command
 * notification sends Start and moves to ticking. Ticking and waiting then alternate: a reset to
 * Nothing moves to waiting, whose receive timeout sends Start again. The state watch stays active
 * in every behaviour, and a Stop command, a zero delay or a missing path stops the actor.
 */
package com.renvaro.controller.common.informationmodel.logic.watchdog

import akka.actor.{Actor, ActorRef, Props, ReceiveTimeout}
import com.renvaro.controller.common.informationmodel.constants.AlarmMonitorElements.DelayElement
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.{CmdElement, StateElement}
import com.renvaro.controller.common.informationmodel.constants.device.CommonInternalElements.WatchDogElement
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Changed, PathNotFound, SessionData, Subscribe, SubscriptionProperties, Write}
import com.renvaro.controller.common.informationmodel.structure.PathElement.elementToPath
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, State}
import com.renvaro.controller.common.informationmodel.variables.{VariableValue, ValueOnly, ValueType}
import com.renvaro.controller.utils.environment.FatalErrorException
import com.renvaro.controller.utils.logging.{DefaultLogging, LoggerFactory}
import com.renvaro.controller.utils.time._
import org.joda.time.Duration

class WatchDogActor(informationModelRoot: ActorRef,
                    val basePath: Path,
                    refreshFrequency: Int)
                   (implicit val loggerFactory: LoggerFactory)
  extends Actor with DefaultLogging with PathResolving {

  /**
   * Stable identifiers used as patterns below, so a Changed message only matches when its path
   * equals the path resolved against basePath.
   */
  private[this] lazy val StatePath = resolvePath(WatchDogElement / StateElement)
  private[this] lazy val DelayPath = resolvePath(WatchDogElement / DelayElement)
  private[this] lazy val CmdPath = resolvePath(WatchDogElement / CmdElement)

  //TODO: Notify Major Event in case of not running.

  private[this] def sendStart(): Unit = {
    informationModelRoot ! AddressedV2(CmdPath,SessionData.defaultSystem,Write(VariableValue(Cmd.Start)(Cmd.ValueType,SessionData.defaultSystem.subjectId)))
  }

  /**
   * Stays null until the first delay notification; the command subscription is only sent after
   * that, so the initializing handler can read it.
   */
  private[this] var delay: Duration = _

  override def preStart(): Unit = {
    super.preStart()
    informationModelRoot ! AddressedV2(DelayPath,SessionData.defaultSystem, Subscribe(SubscriptionProperties.forVariableValue()(ValueType.DurationValueType)))
    informationModelRoot ! AddressedV2(StatePath,SessionData.defaultSystem, Subscribe(SubscriptionProperties.defaultForAnyVariableValue()))
  }

  private def initializing: Receive = {
    case Changed(DelayPath, _, ValueOnly(wdDelay: Duration)) =>
      logger.info(s"Initial watchdog delay is : ${wdDelay.getStandardSeconds} seconds.")
      delay = wdDelay
      // Own changes are excluded, so the Start this actor writes does not come back as a Changed
      // message.
      informationModelRoot ! AddressedV2(CmdPath,SessionData.defaultSystem,Subscribe(SubscriptionProperties.forVariableValue(includeOwnChanges = false)(Cmd.ValueType)))

    // A previous value of None marks the first notification for the command variable.
    case Changed(CmdPath, None, ValueOnly(Cmd(initial))) =>
      logger.debug(s"Watchdog cmd value is now '${initial.name}', sending very first 'Start'.")
      if(delay.isLongerThan(Duration.ZERO)) {
        sendStart()
        // The timeout is the delay split by refreshFrequency: a 20 second delay with the default 4
        // gives a 5 second timeout.
        context.setReceiveTimeout(delay.asScala/refreshFrequency)
        context.become(ticking)
      } else {
        logger.debug("WatchDog delay is set to 0. This means that no WatchDog command shall be sent. Shutting down WatchDog actor.")
        context.stop(self)
      }

    case PathNotFound(path, _, _) =>
      logger.error(s"Watchdog logic not possible due to missing path: $path")
      context.stop(self)
  }

  private def stateWatch: Receive = {
    case Changed(StatePath, _, ValueOnly(State.Error)) =>
      val fatalMessage = "WatchDog in error state."
      logger.debug(fatalMessage)
      // Publishes on the event stream and does not stop this actor.
      context.system.eventStream.publish(new FatalErrorException(fatalMessage))

    case Changed(StatePath, None, ValueOnly(State(initialState))) =>
      logger.info(s"Watchdog initialized with $initialState.")

    case Changed(StatePath, Some(ValueOnly(State.Off)), ValueOnly(State.On)) =>
      logger.info("Watchdog is now turned on.")

    case Changed(StatePath, Some(ValueOnly(State.On)), ValueOnly(State.Off)) =>
      logger.warn("Watchdog turned off!")

  }

  private def running: Receive = {
    case Changed(DelayPath, _, ValueOnly(wdDelay: Duration)) =>
      logger.info(s"Watchdog delay is now: ${wdDelay.getStandardSeconds} seconds.")
      delay = wdDelay
      // A delay of zero or less keeps the previous timeout instead of stopping the actor.
      if(delay.isLongerThan(Duration.ZERO)) context.setReceiveTimeout(delay.asScala/refreshFrequency)

    case Changed(CmdPath, _, ValueOnly(Cmd.Stop)) =>
      context.stop(self)
  }

  private def ticking: Receive = stateWatch orElse running orElse {
    case Changed(CmdPath, _, ValueOnly(Cmd.Nothing)) =>
      logger.debug("Watchdog cmd value Reset to Nothing")
      context.become(waiting)
    // Only logs and stays in ticking, so Start is not sent again until the firmware resets the
    // command.
    case ReceiveTimeout =>
      logger.warn(s"Command was not reset to 'Nothing' by firmware within ${delay.asScala/refreshFrequency}.")
  }

  /**
   * Entered after the reset; the next receive timeout triggers the next Start.
   */
  private def waiting: Receive = stateWatch orElse running orElse {
    case ReceiveTimeout =>
      logger.debug(s"Sending 'Start' to watch dog information model node: $CmdPath.")
      sendStart()
      context.become(ticking)
  }

  /**
   * The state watch comes first, so state changes are handled even before initialization ends.
   */
  override def receive: Receive = stateWatch orElse initializing

}

object WatchDogActor {
  def props(informationModelRoot: ActorRef,
            internalPath: Path,
            refreshFrequency: Int = 4
           )
           (implicit loggerFactory: LoggerFactory): Props =
    Props(new WatchDogActor(informationModelRoot,internalPath,refreshFrequency))
}
