package com.valsavel.bpc.sync

import akka.actor.{Actor, ActorRef, Props, Stash}
import com.renvaro.controller.common.informationmodel.symbollists.State
import com.renvaro.controller.modbus.api._
import com.renvaro.controller.utils.akka.{ActorNamespacedConfigComponent, AkkaLogging}
import com.valsavel.bpc.modbus.bootloader.{BootloaderConfigComponent, ModbusHeader}
import com.valsavel.bpc.sync.BusUnitsStateHandler.UnitState
import com.valsavel.bpc.symbollists.PSoCCmd

object BusUnitsStateHandler {

  /**
    * Use to indicate than a single PSoC has a been reconfigured
    */
  case class UnitState(address: UnitAddress, state: State.Symbol)

  /**
    * Message send to the parent to indicate the terminated state of every PSoC that was part of a bus address
    */
  case class UnitStates(states: Set[UnitState])

  /**
    * Factory method to create an actor that will send the given command to all PSoC devices that are connected to the specified bus addresses
    */
  def props(modbusProps: Props, unitsToStop: Set[UnitAddress], command: PSoCCmd.Symbol, expectedStateOpt: Option[State.Symbol]) = Props {
    // Props takes this block by name, so the assertion fails when the actor is created, not when
    // props is called.
    assert(unitsToStop.nonEmpty, "Do not start a handler for nothing!")
    new BusUnitsStateHandler(modbusProps, unitsToStop, command, expectedStateOpt)
  }
}

object BusUnitsStopper {
  def props(modbusProps: Props, unitsToStop: Set[UnitAddress]) = {
    assert(unitsToStop.nonEmpty, "Do not start a stopper for nothing!")
    BusUnitsStateHandler.props(modbusProps, unitsToStop, PSoCCmd.Stop, Some(State.Off))
  }
}

object BusUnitsStarter {
  def props(modbusProps: Props, unitsToStop: Set[UnitAddress]) = {
    assert(unitsToStop.nonEmpty, "Do not start a starter for nothing!")
    BusUnitsStateHandler.props(modbusProps, unitsToStop, PSoCCmd.Start, Some(State.On))
  }
}

object BusUnitsEepromClearer {
  def props(modbusProps: Props, unitsToClear: Set[UnitAddress]) = {
    assert(unitsToClear.nonEmpty, "Do not start a starter for nothing!")
    BusUnitsStateHandler.props(modbusProps, unitsToClear, PSoCCmd.ClearEEPROM, Some(State.Off))
  }
}

/**
  * An actor that will send the given command to every PSoC that will be passed in the units variable.
  * Only one PSoC should be connected to every bus address.
  *
  * @param modbusProps  Factory variable to create an dedicated ModbusMaster for communication with devices
  * @param units        The bus address of every PSoC that should execute the command. Filter only one PSoC per bus address
  * @param command      The command written to every PSoC
  * @param expectedStateOpt  State which should be set by command
  */
class BusUnitsStateHandler private(modbusProps: Props, units: Set[UnitAddress], command: PSoCCmd.Symbol, expectedStateOpt:Option[State.Symbol]) extends Actor with Stash with ActorNamespacedConfigComponent with BootloaderConfigComponent with AkkaLogging {
  object bootloaderConfig extends BootloaderConfig with ActorNamespacedConfig

  /**
   * Connect switches behaviour right away, so the empty receive is never used to handle messages.
   */
  override def preStart(): Unit = connect(context.actorOf(modbusProps))

  //Start with an empty behavior and switch immediately to connecting
  override def receive: Receive = Map.empty

  private[this] def connect(modbus: ActorRef) = {
    def connecting(modbus: ActorRef): Receive = {
      // Units are handled strictly one at a time, in whatever order the Set yields them.
      case Connected => processNext(units.toSeq, modbus, Set.empty)
    }

    modbus ! Connect
    context.become(connecting(modbus))
  }

  private[this] def processNext(remainingUnits: Seq[UnitAddress], modbus: ActorRef, states: Set[UnitState]): Unit = {
    def executingCommand(current: UnitAddress, remaining: Seq[UnitAddress], states: Set[UnitState]): Receive = {
      // A write response for any other register is not matched in this state.
      case WriteSingleRegisterResponse(registerAddress, registerValue) if ModbusHeader.PSoC.Cmd.Address == registerAddress =>
        logger.debug(s"Successfully wrote $registerValue to $current")
        pollForState(current, remaining, states, 0)

      case ExceptionResponse(exceptionCode) =>
        logger.debug(s"Unexpected exception response with $exceptionCode for $current.")
        processNext(remaining, modbus, states)

      case SendingFailed(_, ex) =>
        logger.debug(s"Unable to send write request for $current.", ex)
        // After reconnecting, the write to this unit is not repeated. The unit is skipped and gets
        // no entry in the result.
        context.become(reconnecting(() => processNext(remaining, modbus, states)))
    }

    def pollForState(current: UnitAddress, remaining: Seq[UnitAddress], states: Set[UnitState], pollRetry: Int): Unit = {
      def polling: Receive = {
        case ReadHoldingRegistersResponse(registers) =>
          ModbusRegistersFormatter.parse16BitUInteger(registers) match {
            // With expectedStateOpt = None any parsed value counts as success, because forall on
            // an empty option is true.
            case Some(actualState) if expectedStateOpt.forall(_.value==actualState) =>
              logger.info(s"Unit $current successfully executed command: ${command.name}.")
              processNext(remaining, modbus, states + UnitState(current, State(actualState)))
            case Some(unexpectedState) =>
              // A mismatched state is re-read up to pollDeviceIdRetries more times. With 3 retries
              // that is 4 reads, each delayed by bootloaderIdPollRetryDelay.
              if(pollRetry < bootloaderConfig.bootloader.maxAttempts.pollDeviceIdRetries)
                pollForState(current, remaining, states, pollRetry + 1)
              else {
                logger.error(s"Unit $current has not after ($pollRetry) attempts executed command: ${command.name}.")
              // After the retries run out, the last state read is still reported if State
              // recognises it. A value it cannot map leaves the unit out of the result.
              State.get(unexpectedState) match {
                case Some(state) => processNext(remaining, modbus, states + UnitState(current, state))
                case (unknown) =>
                  logger.error(s"Unable to parse $registers into a recognizable state @ $current. Parsed: $unknown")
                  processNext(remaining, modbus, states)
              }
            }
            case None =>
              logger.error(s"Unable to parse $registers into a recognizable state @ $current.")
              processNext(remaining, modbus, states)
          }

        case SendingFailed(_, ex) =>
          logger.debug(s"Unable to retrieve current state -> $ex.\nPSoC $current retry number: ($pollRetry/${bootloaderConfig.bootloader.maxAttempts.pollDeviceIdRetries}).", ex)
          if(pollRetry < bootloaderConfig.bootloader.maxAttempts.pollDeviceIdRetries)
            // A send failure costs one retry and requires a reconnect before the next read is
            // scheduled.
            context.become(reconnecting(() => pollForState(current, remaining, states, pollRetry + 1)))
          else
            context.become(reconnecting(() => processNext(remaining, modbus, states)))

        case ExceptionResponse(exceptionCode) =>
          logger.error(s"Unexpected exception response with $exceptionCode for $current :: retry number ($pollRetry/${bootloaderConfig.bootloader.maxAttempts.pollDeviceIdRetries}).")
          if(pollRetry < bootloaderConfig.bootloader.maxAttempts.pollDeviceIdRetries)
            pollForState(current, remaining, states, pollRetry + 1)
          else
            processNext(remaining, modbus, states.filterNot(_.address == current))
      }

      import context.dispatcher
      // The read is sent after a delay from inside the actor, so the implicit sender is self and
      // the response arrives here in polling.
      context.system.scheduler.scheduleOnce(bootloaderConfig.bootloader.bootloaderIdPollRetryDelay, modbus, ReadHoldingRegistersRequest(current, ModbusHeader.PSoC.State.Address, ModbusHeader.PSoC.State.Length))
      context.become(polling)
    }

    // Disconnected triggers a new Connect, and the deferred step runs only once Connected arrives.
    def reconnecting(op: () => Unit): Receive = {
      case Disconnected => modbus ! Connect
      case Connected => op()
    }

    if (remainingUnits.nonEmpty) {
      val next = remainingUnits.head
      // Only the first register of the converted command value is written.
      modbus ! WriteSingleRegisterRequest(unit = next, address = ModbusHeader.PSoC.Cmd.Address, registerValue = ModbusRegistersFormatter.convert16BitUInteger(command.value).head)
      context.become(executingCommand(next, remainingUnits.tail, states))
    } else {
      logger.debug(s"All PSoC's executed ${command.name} successfully throwing myself onto my Katana...")
      // Only units with a recognised state appear in the result, so the parent must treat missing
      // addresses as failed. The result is sent before disconnecting.
      context.parent ! BusUnitsStateHandler.UnitStates(states)
      modbus ! Disconnect
      context.become(disconnecting)
    }
  }

  def disconnecting: Receive = {
    // The actor stops only after the modbus master confirms the disconnect.
    case Disconnected => context.stop(self)
  }

}
