/*
 * Walks a Modbus serial bus one slave address at a time, from the bus's first to its last slave,
 * reading a fixed block of holding registers from each and sending each descriptor that parses to
 * the receiver. The actor is a state machine switched with context.become: connecting, scanning
 * one slave, waiting for a disconnect before reconnecting, and finishing. A child modbus master
 * must report Connected before any read is sent. Failed sends lead to a reconnect and a delayed
 * retry of the same slave, up to a configured number of attempts. Exception responses skip to the
 * next slave after a reconnect, and past the last slave the actor disconnects and stops itself.
 */
package com.valsavel.bpc.modbus.bootloader

import akka.actor.{Actor, ActorRef, Props}
import com.renvaro.controller.common.serial.SerialPortId
import com.renvaro.controller.modbus.api._
import com.renvaro.controller.modbus.api.serial.BusData
import com.renvaro.controller.utils.akka.{ActorNamespacedConfigComponent, AkkaLogging}
import com.renvaro.controller.utils.unsigned._
import com.renvaro.controller.utils.version.ShortVersion
import com.valsavel.bpc.modbus.bootloader.Api.BootloaderIdentifier
import com.valsavel.bpc.modbus.bootloader.BusScanner.{PSoCScanResult, _}
import com.valsavel.bpc.modbus.bootloader.ModbusConnectSupport.NoOp
import com.valsavel.bpc.modbus.bootloader.ModbusHeader.PSoC.Id

import scala.math.Ordering.Implicits._

/**
  * Scans all valid modbus addresses on the given bus for known PSoCs.
  *
  * This actor is responsible for connecting and disconnecting the modbus actor as well as retrying
  * failed read operations up to the configured number of attempts.
  *
  * For each found PSoC a [[BusScanner.PSoCScanResult]] message will be send to the given receiver.
  * Afterwards the actor will stop.
  */
object BusScanner {

  def props(modbusActorProps: Props, busData: BusData, receiver: ActorRef): Props =
    Props(new BusScanner(modbusActorProps, busData, receiver))

  case class PSoCScanResult(busId: SerialPortId, slave: UnitAddress, pSoCDescriptor: PSoCDescriptor) {
    /**
     * Built once, when the result is created, from the bus id and slave address.
     */
    val identifier = BootloaderIdentifier(busId, slave)

    def pSoCId: Id = pSoCDescriptor.pSoCId
    def swVersion: ShortVersion = pSoCDescriptor.swVersion
  }

  /**
   * Gives the address one above current; the scan ends only through the lastSlave comparisons in
   * scanNextSlave and reconnectAndTryNextSlave.
   */
  private def nextUnitAddress(current: UnitAddress): UnitAddress = UnitAddress((current.byteValue + 1).toUByte)

  private def readRequest(slave: UnitAddress): ReadHoldingRegistersRequest =
    ReadHoldingRegistersRequest(slave, ModbusHeader.Address, ModbusHeader.Length)
}

final class BusScanner(modbusActorProps: Props, busData: BusData, receiver: ActorRef)
  extends Actor
    with AkkaLogging
    with ModbusConnectSupport
    with ActorNamespacedConfigComponent
    with BootloaderConfigComponent {

  object bootloaderConfig extends BootloaderConfig with ActorNamespacedConfig

  /**
   * Created as a child of this actor, so it stops when the scanner stops.
   */
  final protected[this] val modbus = context.actorOf(modbusActorProps, "ModbusMaster" + actorNameForBusId(busData.busId))

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Starting state: connecting modbus
  //
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////

  override def preStart(): Unit = {
    // Nothing can be sent before the bus is up, so the first scan waits in connecting(firstSlave)
    // until Connected arrives.
    connect(connecting(busData.firstSlave), NoOp, attempt = 0)
  }

  /**
   * Empty on purpose: every real behaviour is installed by become, starting from the connect call
   * in preStart.
   */
  override def receive: Receive = Map.empty

  private[this] def connecting(nextSlave: UnitAddress): Receive = {
    case Connected =>
      logger.debug(s"Connected to modbus bus ${busData.busId}.")
      scanNextSlave(nextSlave)
  }

  private[this] def scanNextSlave(nextSlave: UnitAddress): Unit = {
    // The bound is inclusive: with slaves 1 to 3, addresses 1, 2 and 3 are read, then 4 ends the
    // scan.
    if (nextSlave <= busData.lastSlave) {
      logger.debug(s"Scanning next slave $nextSlave on bus ${busData.busId}.")
      modbus ! readRequest(nextSlave)
      context become scanning(nextSlave, attempt = 0)
    } else {
      logger.debug(s"Scanning on bus ${busData.busId} complete.")
      modbus ! Disconnect
      context become finishing
    }
  }

  private[this] def scanning(currentSlave: UnitAddress, attempt: Int): Receive = {
    // This case must stay above the next one, which catches any register response that the
    // extractor rejects.
    case ReadHoldingRegistersResponse(PSoCDescriptor.FromRegisters(pSoCHeader)) =>
      logger.debug(s"Scanning slave $currentSlave on bus ${busData.busId} yielded: $pSoCHeader")
      receiver ! PSoCScanResult(busData.busId, currentSlave, pSoCHeader)
      scanNextSlave(nextUnitAddress(currentSlave))

    case ReadHoldingRegistersResponse(registers) =>
      logger.error(s"Unable to parse PSoC header for slave $currentSlave on bus ${busData.busId}, got $registers.")
      scanNextSlave(nextUnitAddress(currentSlave))

    case ExceptionResponse(exceptionCode) =>
      logger.error(s"Got exception response with $exceptionCode for slave $currentSlave on bus ${busData.busId}.")
      modbus ! Disconnect
      reconnectAndTryNextSlave(currentSlave)

    case SendingFailed(request, reason) =>
      logger.warn(s"Sending $request failed for slave $currentSlave on bus ${busData.busId}.", reason)
      // The attempt count starts at 0. With psocScanAttempts = 3, failures on attempts 0 and 1 are
      // retried, and a failure on attempt 2 gives 3 < 3 false, so the slave is given up.
      if (attempt + 1 < bootloaderConfig.bootloader.maxAttempts.psocScanAttempts) {
        reconnectAndRetrySlave(currentSlave, attempt + 1)
      } else {
        logger.error(
          s"Unable to scan slave $currentSlave " +
          s"after ${bootloaderConfig.bootloader.maxAttempts.psocScanAttempts} attempts. Possibly not connected.", reason)
        reconnectAndTryNextSlave(currentSlave)
      }
  }

  /**
   * Checks the bound itself: if the current slave is the last, it goes straight to finishing and
   * waits for the Disconnected reply there.
   */
  private[this] def reconnectAndTryNextSlave(currentSlave: UnitAddress): Unit = {
    def disconnecting(nextSlave: UnitAddress): Receive = {
      // Any Disconnected is accepted, even after a failed disconnect, and each reconnect starts
      // again at attempt 0.
      case Disconnected => // ignore errors while disconnecting
        logger.debug(s"Disconnected, connect and then try $nextSlave")
        connect(connecting(nextSlave), NoOp, attempt = 0)
    }

    val nextSlave = nextUnitAddress(currentSlave)
    if (nextSlave <= busData.lastSlave) {
      logger.debug(s"Wait for 'Disconnected' then try next slave: $nextSlave.")
      context become disconnecting(nextSlave)
    } else {
      logger.debug(s"Scanning on bus ${busData.busId} complete.")
      context become finishing
    }
  }

  /**
   * Waits for a Disconnected reply, then keeps the retry count so the limit in scanning carries
   * across reconnects.
   */
  private[this] def reconnectAndRetrySlave(currentSlave: UnitAddress, retry: Int): Unit = {
    val disconnecting: Receive = {
      case Disconnected => // ignore errors while disconnecting
        logger.debug(s"Disconnected, connect and then try $currentSlave retry no. $retry")
        connectAndRetry(currentSlave, retry)
    }
    context become disconnecting
  }

  private[this] def connectAndRetry(slave: UnitAddress, retry: Int): Unit = {
    val connecting: Receive = {
      case Connected =>
        // The repeated read is delayed by the poll retry delay and sent with this actor as sender,
        // so the reply lands in the scanning state set just below.
        context.system.scheduler.scheduleOnce(
          bootloaderConfig.bootloader.bootloaderIdPollRetryDelay, modbus, readRequest(slave))(context.dispatcher, self)
        context become scanning(slave, retry)
    }

    connect(connecting, NoOp, attempt = 0)
  }

  /**
   * Stops only after the modbus child confirms the disconnect, so the bus is released before the
   * child is stopped.
   */
  private[this] def finishing: Receive = {
    case Disconnected =>
      logger.debug("All is done, modbus is disconnected, now we can go to rest ...")
      context.stop(self)
  }
}
