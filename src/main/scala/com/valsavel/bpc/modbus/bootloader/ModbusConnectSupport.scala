package com.valsavel.bpc.modbus.bootloader

import akka.actor.{Actor, ActorRef, Cancellable}
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.modbus.api._
import com.valsavel.bpc.modbus.bootloader.ModbusConnectSupport.ConnectTimeout

object ModbusConnectSupport {
  /**
   * The modbus actor will not respond within the configured timeout span,
   * so we send this message to our self on our own.
   */
  case object ConnectTimeout
  val NoOp: () ⇒ Unit = () ⇒ {}
}

/**
 * A Mixin for Actors which need to connect to the given modbus.
 * Define an 'onConnect: Receive' message handler in your subclass to specify the behaviour
 * when a connection was successfully established.
 * That handler can easily be added to the actors 'final' starting point by invoking 'connect()' in
 * 'preStart()'.
 */
trait ModbusConnectSupport {
  // Needs context and self from Actor, logger from Logging and bootloaderConfig from
  // BootloaderConfigComponent.
  _: Actor with Logging with BootloaderConfigComponent ⇒

  protected[this] def modbus: ActorRef

  /**
   * Starts the connect procedure, which will try to get the
   * actor into a connected state
   * @param onConnect the message handler which picks up messages if the
   *                  connection to the modbus device could be established
   *                  and no 'Disconnected' or 'ConnectionFailed' message is received.
   *                  Use this to define the main functionality of your subclass.
   * @param onFailure a method stub which is called if the connection to the
   *                  modbus device could not be established successfully
   * @param attempt the number of already performed connect attempts
   */
  final protected[this] def connect(onConnect: Receive, onFailure: () ⇒ Unit, attempt: Int): Unit = {
    def connecting(task: Cancellable, attempt: Int): Receive =
      // Expected responses first cancel the pending timeout. Every message is then offered to onConnect, and only
      // if unhandled there to the retry/failure handler.
      cancelOnResponse(task) andThen(onConnect orElse connectFailure(onFailure, attempt, connecting))

    modbus ! Connect
    val task = scheduleConnectTimeout()
    context.become(connecting(task, attempt))
  }

  private[this] def cancelOnResponse(task: Cancellable): PartialFunction[Any, Any] = {
    case msg@(Connected | ConnectTimeout | ConnectionFailed(_) | Disconnected) ⇒
      task.cancel()
      logger.debug(s"Received an expected and handled message waiting for 'Connected': $msg")
      msg
    // Unexpected messages still pass through, so onConnect may handle them.
    case unhandled ⇒
      logger.error(s"Unexpected and unhandled message waiting for 'Connected': $unhandled")
      unhandled
  }

  private[this] def connectFailure(onFailure: () ⇒ Unit, attempt: Int, retryBecome: (Cancellable, Int) ⇒ Receive): Receive = {
    def retryOrFail(failureMessage: String): Unit = {
      // Starting from attempt 0 with maxAttempts.connect = 3, Connect is sent four times before
      // giving up.
      if (attempt < bootloaderConfig.bootloader.maxAttempts.connect) {
        if (attempt > 0) logger.debug(s"Connect failed ... retry after attempt $attempt")
        modbus ! Connect
        val task = scheduleConnectTimeout()
        context.become(retryBecome(task, attempt + 1))
      } else {
        logger.error(failureMessage)
        // context.stop is asynchronous, so onFailure still runs inside this message.
        context.stop(self)
        onFailure()
      }
    }
    // The case block becomes the Receive that is returned.
    locally {
      case Disconnected => retryOrFail("Got unexpected message 'Disconnected' while expecting a 'Connected'.")
      case ConnectTimeout => retryOrFail("Connecting to modbus failed due to timeout." +
        " The actor system was mit likely not able to instantiate the modbus master actor.")
      case ConnectionFailed(reason) => retryOrFail(s"Connecting to modbus failed due to $reason.")
    }
  }

  private[this] def scheduleConnectTimeout(): Cancellable = {
    // ConnectTimeout is delivered with self as its sender.
    context.system.scheduler.scheduleOnce(bootloaderConfig.bootloader.connectTimeout, self, ConnectTimeout)(context.system.dispatcher, self)
  }

}
