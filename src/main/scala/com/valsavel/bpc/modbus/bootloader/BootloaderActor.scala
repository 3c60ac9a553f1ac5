/*
 * Programs firmware into every Modbus unit on one serial bus, one unit at a time in ascending
 * address order, and tells resultReceiver about progress, success or failure for each unit. It
 * creates a Modbus master child and connects. For each unit it then runs a chain of steps: read
 * the header and check the PSoC id, enter the bootloader and poll the device id, start bootloading
 * and compare silicon id and revision, check each flash array's row range, send every row in
 * chunks and verify it, verify the application, exit the bootloader and read back the device
 * state. Each step sends one request and becomes a Receive made of handleFailure followed by that
 * step's success cases. Immutable Data case classes carry the unit, the remaining units and the
 * attempt counter from one step to the next. The only mutable state is the open rows reader.
 */
package com.valsavel.bpc.modbus.bootloader

import java.io.IOException

import akka.actor._
import com.renvaro.controller.common.serial.SerialPortId
import com.renvaro.controller.modbus.api._
import com.renvaro.controller.modbus.config.ModbusConfigComponent
import com.renvaro.controller.modbus.serial.rtu.Constants
import com.renvaro.controller.utils.akka.{ActorNamespacedConfigComponent, AkkaLogging}
import com.renvaro.controller.utils.text.Implicits._
import com.renvaro.controller.utils.unsigned.UByte
import com.valsavel.bpc.modbus.bootloader.Api.Internal.{ConnectionFailed, ProgrammingFailed, ProgrammingProgressed, ProgrammingSuccess}
import com.valsavel.bpc.modbus.bootloader.Bootloadable.{Row, RowsReader}
import com.valsavel.bpc.modbus.bootloader.BootloaderActor.Data._
import com.valsavel.bpc.modbus.bootloader.BootloaderActor._
import com.valsavel.bpc.modbus.bootloader.BootloaderTransaction.{BootloaderRequest, BootloaderResponse}
import com.valsavel.bpc.modbus.bootloader.ModbusHeader.PSoC.Cmd.EnterBootloader
import com.valsavel.bpc.modbus.bootloader.ModbusHeader.PSoC.Id
import com.valsavel.bpc.modbus.bootloader.ModbusHeader.PSoC.State.{Error, Off, On}

import scala.collection.immutable

/**
  * This actor handles the children at modbusActor
  * The Bootloadable Firmware must be tested
  * The Modbus Slave/Unit has to be programmed
  * and the Result must be reported to the ResultReceiver
  * @param busId       the busId  of the controlled modbusActor port
  * @param resultReceiver an actorRef that will be notified on Api.Internal Messages
  * @param modbusActorProps Props to create the modbusMaster
  */
class BootloaderActor private (busId: SerialPortId,
                               resultReceiver: ActorRef,
                               modbusActorProps: Props,
                               bootloadableByUnitAddress: Map[UnitAddress, Bootloadable])
  extends Actor
    with ModbusConnectSupport
    with ActorNamespacedConfigComponent
    with ModbusConfigComponent
    with BootloaderConfigComponent
    with AkkaLogging {

  /**
   * Map keys hold each address once. Sorting them fixes the programming order. Every address later
   * handed to checkNextSlave comes from this list.
   */
  private[this] val units: immutable.Seq[UnitAddress] = (immutable.Seq.empty[UnitAddress] ++ bootloadableByUnitAddress.keys).sorted
  /**
   * Every request goes to this child. Its replies are the messages the behaviours below match on.
   */
  final protected[this] val modbus = context.actorOf(modbusActorProps, s"ModbusMaster${actorNameForBusId(busId)}")

  object modbusConfig extends ModbusConfig with ActorNamespacedConfig
  object bootloaderConfig extends BootloaderConfig with ActorNamespacedConfig

  /**
   * Payload room per SendData or ProgramRow frame: the RTU buffer minus the envelope, the function
   * code, the one-byte command code and the one-byte data-size field. For example, a 256-byte
   * buffer with a 3-byte envelope and a 1-byte function code gives 256 − 3 − 1 − 1 − 1 = 250 bytes
   * per chunk.
   */
  private[this] val chunkSize = modbusConfig.modbus.serialRtu.bufferSize -
    Constants.EnvelopeSize - Constants.FunctionCodeLength - CommandCodeLength - DataSizeLength

  override def preStart(): Unit = {
    // Connecting starts at FirstAttempt. A successful connection lands in connecting; a failed one
    // runs onConnectFailure.
    connect(connecting, onConnectFailure, FirstAttempt)
  }

  override def postStop(): Unit = {
    // Closes the rows reader if the actor stops while a unit is in the middle of programming.
    BootloadableResource.closeCurrentReader()
  }

  /**
   * An empty partial function, so nothing is handled until connect installs a behaviour.
   */
  override def receive: Receive = Map.empty

  /**
    * Waiting for connection be established
    */
  private[this] def connecting: Receive = {
    // The first connection starts the whole run with the full sorted unit list at unit attempt 1.
    case Connected ⇒ checkNextSlave(units, FirstAttempt)
  }

  /**
   * Reports a connection failure for the whole bus and stops the actor without trying any unit.
   */
  private[this] def onConnectFailure(): Unit = {
    resultReceiver ! ConnectionFailed(busId)
    context.stop(self)
  }

  /**
   * Switches to waiting for Disconnected, connects again, and runs onReconnect only once Connected
   * arrives. The block is by-name and wrapped in a function, so callers' sends and becomes are
   * delayed until after reconnection. This method sends no Disconnect itself; the busy and
   * checksum paths wrap it in disconnect for that.
   */
  private[this] def reconnect(onReconnect: ⇒ Unit): Unit = {
    def disconnecting(onReconnect: () ⇒ Unit): Receive = {
      case Disconnected ⇒ connect(reconnecting(onReconnect), onConnectFailure, FirstAttempt)
    }

    def reconnecting(onReconnect: () ⇒ Unit): Receive = {
      case Connected ⇒ onReconnect()
    }

    context.become(disconnecting(() ⇒ onReconnect))
  }

  /**
   * First step for a unit. It reads the whole header, compares the PSoC id slice with the
   * bootloadable's psocId, and then uses the device id to decide the next step. If the device id
   * equals BootloaderId, the unit is already in bootloader mode and goes straight to start. Any
   * other readable id means it must be told to enter the bootloader. Unparsable characters fail
   * the unit.
   */
  private[this] def checkPSoCIdAndBootloaderMode(data: Starting): Unit = {
    def waitingForPSoCId(waitingData: Starting): Receive =
      handleFailure(waitingData)(checkPSoCIdAndBootloaderMode)(checkPSoCIdAndBootloaderMode).orElse[Any, Unit] {

        // The length guard keeps the drop/take slicing inside the header. Responses of any other
        // length fall to the unexpected-registers case below.
        case ReadHoldingRegistersResponse(registers) if registers.length == ModbusHeader.Length ⇒
          val parsedDeviceId = ModbusHeader.PSoC.Id.FromRegisters.parse(registers.drop(Id.Address.intValue).take(Id.Length))

          parsedDeviceId match {
            // A stable-identifier pattern, so it matches only when the parsed id equals the file's
            // psocId. None or a different id goes to the mismatch case.
            case Some(waitingData.bootloadable.bootloadableEntry.psocId) ⇒
              deviceIdOpt(registers) match {
                // An exact match on BootloaderId skips the enter-bootloader command. The attempts
                // are reset because a new step begins.
                case Some(BootloaderId) ⇒
                  tryBootloaderStart(waitingData.resetAttempts)
                case Some(_) ⇒
                  tryEnterBootloader(waitingData.resetAttempts)
                case None ⇒
                  logger.error(s"There were invalid characters in device id registers: " +
                    RegisterValue.asString(registers.take(ModbusHeader.Device.DeviceId.Length)))
                  failSlave(waitingData.commonData)
              }
            case _ ⇒
              logger.error(s"PSoC ID mismatch! Bootloadable: ${waitingData.bootloadable.bootloadableEntry.psocId} not in $parsedDeviceId")
              failSlave(waitingData.commonData)

          }
        case ReadHoldingRegistersResponse(unexpectedRegisters) ⇒
          logger.error(s"Unexpected PSoC header registers $unexpectedRegisters")
          failSlave(waitingData.commonData)
      }

    // No ExitBootloader is sent on giving up, since the unit has not yet been switched into
    // bootloader mode.
    attempt("Read Device and PSoC Id", data, bootloaderConfig.bootloader.maxAttempts.readPSoCId)(
      { data ⇒
        val ReadAllHeader = ReadHoldingRegistersRequest(data.currentSlave, ModbusHeader.Address, ModbusHeader.Length)
        modbus ! ReadAllHeader
        context.become(waitingForPSoCId(data))
      },
      failSlave(data.commonData)
    )
  }

  private[this] def tryEnterBootloader(data: Starting): Unit = {
    def waitingForEnterBootloaderWriteResponse(waitingData: Starting): Receive =
      handleFailure(waitingData)(tryEnterBootloader)(tryEnterBootloader).orElse[Any, Unit] {
        // The address in the pattern is a stable identifier, so only the echo of the command
        // register write matches here.
        case WriteSingleRegisterResponse(ModbusHeader.PSoC.Cmd.Address, registerValue) ⇒
          if (registerValue.asInt == EnterBootloader.value)
            // The attempt counter is passed on without a reset. If entering succeeded on attempt
            // 2, polling starts at attempt 2, so its first poll is already delayed and fewer polls
            // remain.
            tryPollDeviceId(waitingData)
          else
            tryEnterBootloader(waitingData)
      }

    attempt("Enter bootloader command", data, bootloaderConfig.bootloader.maxAttempts.enterBootloader)(
      { data ⇒
        modbus ! WriteSingleRegisterRequest(data.currentSlave, ModbusHeader.PSoC.Cmd.Address, RegisterValue(EnterBootloader.value))
        context.become(waitingForEnterBootloaderWriteResponse(data))
      },
      failSlave(data.commonData)
    )
  }

  /**
   * Polls the device id until the unit reports bootloader mode. Attempt 1 sends at once. Later
   * attempts are scheduled after bootloaderIdPollRetryDelay with self as the sender, so the reply
   * still comes back here. Each reply not yet in bootloader mode increments the attempt, up to
   * pollDeviceIdRetries.
   */
  private[this] def tryPollDeviceId(data: Starting): Unit = {
    def waitingForInitialDeviceIdPoll(waitingData: Starting): Receive =
      handleFailure(waitingData)(tryPollDeviceId)(tryPollDeviceId).orElse[Any, Unit] {
        case ReadHoldingRegistersResponse(registerValues) ⇒
          deviceIdOpt(registerValues) match {
            // A substring test, unlike the exact comparison in the header check, so any device id
            // containing BootloaderId counts.
            case Some(deviceId) if deviceId.contains(BootloaderId) ⇒
              tryBootloaderStart(waitingData.resetAttempts)
            case _ ⇒
              logger.debug(s"Current slave ${waitingData.currentSlave} no yet in bootloader mode.")
              tryPollDeviceId(waitingData.withAttemptsIncremented)
          }
      }

    attempt("Polling for bootloader device id", data, bootloaderConfig.bootloader.maxAttempts.pollDeviceIdRetries)(
      { attemptData: Starting ⇒
        if (attemptData.attempt == 1) {
          modbus ! deviceIdRequestForSlave(attemptData.currentSlave)
        }
        else {
          context.system.scheduler.scheduleOnce(
            bootloaderConfig.bootloader.bootloaderIdPollRetryDelay,
            modbus,
            deviceIdRequestForSlave(attemptData.currentSlave))(context.system.dispatcher, self)
        }
        // The behaviour is switched right away, so a reply to the delayed request is handled by
        // the waiting state.
        context.become(waitingForInitialDeviceIdPoll(attemptData))
      },
      failSlave(data.commonData)
    )
  }

  /**
   * Sends StartBootloading and checks the reported silicon id and revision against the file
   * header. On a match it opens the rows reader and begins sizing with the array ids sorted
   * ascending. Using head is possible because checkNextSlave fails any unit whose bootloadable has
   * no arrays.
   */
  private[this] def tryBootloaderStart(data: Starting): Unit = {
    def waitingForStartResult(waitingData: Starting): Receive =
      handleFailure(waitingData)(tryBootloaderStart)(tryBootloaderStart).orElse[Any, Unit] {
        // handleFailure comes first in the orElse chain, so a StartBootloading result with a
        // non-success status is retried and never reaches this case.
        case res: BootloaderResponse
          if res.result.isInstanceOf[CommandResult.StartBootloading] ⇒
          val startBootloading = res.result.asInstanceOf[CommandResult.StartBootloading]
          val CommandResult.StartBootloading(_, siliconId, siliconRevision, _) = startBootloading
          if (waitingData.bootloadable.header.siliconId == siliconId &&
            waitingData.bootloadable.header.siliconRev == siliconRevision) {
            val bootloadable = waitingData.bootloadable
            val pendingSizes = bootloadable.arrays.keys.toSeq.sorted(UByte.Numeric)
            BootloadableResource.openRowsReader(bootloadable) { reader ⇒
              tryNextArraySize(Sizing(waitingData.commonData, pendingSizes.head, pendingSizes.tail,
                bootloadable, reader, FirstAttempt))
            }(exitAndFailSlaveAtProgramming(waitingData))
          }
          else {
            logger.error(s"Invalid silicon id and/or rev for bus $busId; slave: ${waitingData.commonData.currentSlave}. " +
              s"Bootloadable: ${waitingData.bootloadable.header} <-> PSoC($siliconId, $siliconRevision)")
            exitAndFailSlaveAtProgramming(waitingData)
          }
      }

    attempt("Start bootloader command", data, bootloaderConfig.bootloader.maxAttempts.startBootloading)(
      { data ⇒
        modbus ! BootloaderRequest(data.commonData.currentSlave, Command.StartBootloading)
        context.become(waitingForStartResult(data))
      },
      failSlave(data.commonData)
    )
  }

  /**
   * For each array id, asks the device for its flash row range and requires the file's rows to lie
   * inside it. For example, the device reports 0..255: a file array with rows 10..200 passes, rows
   * 0..300 fails. Bootloader status errors retry the same query. Send, busy and checksum failures
   * restart the whole unit through exitAndRetrySlave after reconnecting.
   */
  private[this] def tryNextArraySize(data: Sizing): Unit = {
    def sizing(data: Sizing): Receive =
      handleFailure(data)(tryNextArraySize)({ sizingData: Sizing ⇒
        logger.debug(s"GetFlashSize response timed out. Retrying programming sequence after reconnect.")
        exitAndRetrySlave(sizingData.resetAttempts)
      }).orElse[Any, Unit] {
        case res: BootloaderResponse
          if res.result.isInstanceOf[CommandResult.GetFlashSize] ⇒
          val getFlashSizeResult = res.result.asInstanceOf[CommandResult.GetFlashSize]
          val CommandResult.GetFlashSize(_, firstRow, lastRow) = getFlashSizeResult
          data.bootloadable.arrays.get(data.currentArray) match {
            case Some(arraySize) if firstRow <= arraySize.firstRowId && arraySize.lastRowId <= lastRow ⇒
              if (data.pendingSizes.nonEmpty)
                // Moves to the next array id with a fresh attempt counter.
                tryNextArraySize(data.copy(commonData = data.commonData, currentArray = data.pendingSizes.head, pendingSizes = data.pendingSizes.tail).resetAttempts)
              else Programming.startFirstRow(data)
            case other ⇒
              logger.error(s"Unable to program bootloadable ${data.bootloadable.resourceUrl} " +
                s"due to invalid array size $other for array ${data.currentArray} firstRow(FW): $firstRow " +
                s"to lastRow(FW): $lastRow")
              exitAndFailSlaveAtProgramming(data)
          }
      }

    attempt(s"Checking array size for ${data.currentArray}", data, bootloaderConfig.bootloader.maxAttempts.sizing)(
      { data: Sizing ⇒
        modbus ! BootloaderRequest(data.currentSlave, Command.GetFlashSize(data.currentArray))
        context.become(sizing(data))
      },
      {
        // This logs the unit-level attempt from commonData, not the sizing attempt that reached
        // the limit.
        logger.error(s"All retries exhausted after ${data.commonData.attempt} tries. Giving up.")
        exitAndFailSlaveAtProgramming(data)
      }
    )
  }

  /**
   * rowAttempt counts how often the current row has been resent after a sync. The count lives in
   * the instance, not in Data. A fresh instance at 1 is made for each new row, and one at
   * rowAttempt + 1 for each retry. The limit is maxAttempts.row, checked in resetAndRetryRow.
   */
  private[this] class Programming(rowAttempt: Int) {

    /**
     * Callers make sure a row is left: openRowsReader rejects readers with no rows, and verifyRow
     * checks hasNext first. sentData and attempt are carried over into the new ProgrammingRow.
     */
    private def startNextRow[D <: Data.ProgrammingRows[D]](data: D): Unit = {
      val rows = data.rowsReader.rowsIterator
      val currentRow = rows.next()
      val chunks = currentRow.chunks(chunkSize)
      val programmingData = ProgrammingRow(data.commonData, currentRow, data.sentData, chunks,
        data.bootloadable, data.rowsReader, data.attempt)
      sendRowData(programmingData)
    }

    /**
     * Sends one chunk per call. Every chunk but the last goes as SendData, and the SendData reply
     * triggers the next call. The last chunk goes as ProgramRow with the array and row ids, and
     * its reply leads to verification. A row that yields three chunks is sent as SendData,
     * SendData, ProgramRow. A row with one chunk goes straight to ProgramRow. A row with no chunks
     * fails the unit.
     */
    private def sendRowData(data: ProgrammingRow): Unit = {
      def row(data: ProgrammingRow): Receive =
        handleFailure(data)(retryRow)(retryRow).orElse[Any, Unit] {
          case res: BootloaderResponse
            if res.result.isInstanceOf[CommandResult.ProgramRow] ⇒
            verifyRow(data)
          case res: BootloaderResponse
            if res.result.isInstanceOf[CommandResult.SendData] ⇒
            sendRowData(data)
        }

      if (data.pendingChunks.hasNext) {
        // pendingChunks is a mutable iterator, so next() advances it for every copy of this data
        // that shares it.
        val chunk = data.pendingChunks.next()
        if (data.pendingChunks.hasNext) {
          logger.debug(s"Sending chunk ${bytesToString(chunk)} to ${data.currentSlave}.")
          modbus ! BootloaderRequest(data.currentSlave, Command.SendData(chunk))
        }
        else {
          logger.debug(s"Program row with last chunk ${bytesToString(chunk)} on ${data.currentSlave}.")
          modbus ! BootloaderRequest(data.currentSlave, Command.ProgramRow(data.row.arrayId, data.row.rowId, chunk))
        }
        context.become(row(data))
      }
      else {
        logger.error(s"No chunks for row ${data.row}.")
        exitAndFailSlaveAtProgramming(data)
      }
    }

    /**
     * Builds a new chunk iterator from the row, so the resend starts at the first chunk. It also
     * moves to a new instance with the row attempt raised by one.
     */
    private[this] def retryRow(data: ProgrammingRow): Unit = {
      new Programming(rowAttempt + 1).resetAndRetryRow(data.copy(commonData = data.commonData,
        pendingChunks = data.row.chunks(chunkSize)))
    }

    /**
     * Resyncs the bootloader and, after a successful SyncBootloader reply, resends the row from
     * its first chunk. Each row retry gets up to maxAttempts.sync sync attempts. Once rowAttempt
     * passes maxAttempts.row, the unit exits the bootloader and fails. The inner function is also
     * used as the retry and reconnect action, so failures during sync retry the sync.
     */
    private def resetAndRetryRow(data: ProgrammingRow): Unit = {
      def resetting(resettingData: ProgrammingRow): Receive =
        handleFailure(resettingData)(innerResetAndRetryRow)(innerResetAndRetryRow).orElse[Any, Unit] {
          case res: BootloaderResponse
            if res.result.isInstanceOf[CommandResult.SyncBootloader] &&
              StatusCode.Success == res.result.asInstanceOf[CommandResult.SyncBootloader].statusCode ⇒
            sendRowData(resettingData)
        }

      def innerResetAndRetryRow(innerData: ProgrammingRow): Unit = {
        if (rowAttempt <= bootloaderConfig.bootloader.maxAttempts.row) {
          attempt("Sync bootloader", innerData, bootloaderConfig.bootloader.maxAttempts.sync)(
            { attemptData: ProgrammingRow ⇒
              modbus ! BootloaderRequest(attemptData.currentSlave, Command.SyncBootloader)
              context.become(resetting(attemptData))
            },
            exitAndFailSlaveAtProgramming(innerData)
          )
        }
        else exitAndFailSlaveAtProgramming(innerData)
      }

      innerResetAndRetryRow(data.resetAttempts)
    }

    /**
     * Asks the device for the row checksum. On a match, the row's data length is added to sentData
     * and progress is reported. For example, 500 bytes sent plus a 128-byte row gives 628,
     * reported against totalSize. Then the next row is programmed, or the application is verified
     * if no rows are left. A mismatch goes through retryRow: a sync, then the row is resent.
     */
    private[this] def verifyRow(data: ProgrammingRow): Unit = {
      def verifyingRow(verifyingData: ProgrammingRow): Receive =
        handleFailure(verifyingData)(retryRow)(retryRow).orElse[Any, Unit] {
          case res: BootloaderResponse
            if res.result.isInstanceOf[CommandResult.VerifyRow] ⇒
            val CommandResult.VerifyRow(_, checksum) = res.result.asInstanceOf[CommandResult.VerifyRow]
            if (verifyingData.row.verifyChecksum(checksum)) {
              val sentData = verifyingData.sentData + verifyingData.row.dataLength.intValue
              resultReceiver ! ProgrammingProgressed(busId, verifyingData.currentSlave, sentData, verifyingData.bootloadable.totalSize)
              if (verifyingData.rowsReader.rowsIterator.hasNext)
                // Each new row starts with rowAttempt 1, so every row gets the full retry budget.
                new Programming(rowAttempt = 1).startNextRow(verifyingData.copy(
                  commonData = verifyingData.commonData,
                  sentData = sentData).resetAttempts)
              else
                verifyApplication(verifyingData.resetAttempts)
            }
            else {
              logger.error(s"Verifying row ${verifyingData.row} failed with with invalid checksum: $checksum (FW) <-> ${verifyingData.row.checksum} (file).")
              retryRow(verifyingData)
            }
        }

      attempt("Verify Row Command", data, bootloaderConfig.bootloader.maxAttempts.verifyRow)(
        { data: ProgrammingRow ⇒
          modbus ! BootloaderRequest(data.currentSlave, Command.VerifyRow(data.row.arrayId, data.row.rowId))
          context.become(verifyingRow(data))
        },
        exitAndFailSlaveAtProgramming(data)
      )
    }

  }

  object Programming {
    /**
     * Entry point for programming a unit's rows. It starts the first row with the step attempts
     * reset.
     */
    def startFirstRow[D <: Data.ProgrammingRows[D]](data: D): Unit = {
      new Programming(rowAttempt = 1).startNextRow(data.resetAttempts)
    }
  }

  /**
   * Sends Disconnect, then runs the by-name continuation. Callers pass reconnect, which installs
   * the state waiting for Disconnected.
   */
  private[this] def disconnect(continuation: ⇒ Unit): Unit = {
    modbus ! Disconnect
    continuation
  }

  /**
   * The shared failure cases. Each behaviour puts them first through orElse, so they win over that
   * behaviour's success cases. A non-success bootloader status calls retryOp with the attempt
   * incremented, and retryOp's own attempt call enforces the limit. A send failure reconnects.
   * Busy and checksum errors disconnect, then reconnect. Any other exception code fails the unit
   * outright, without sending ExitBootloader.
   */
  private[this] def handleFailure[D <: Data[D]](data: D)
                                               (retryOp: D ⇒ Unit)
                                               (onReconnect: D ⇒ Unit): Receive = {
    // failure handling
    case BootloaderResponse(result) if result.statusCode != StatusCode.Success ⇒
      logger.warn(s"Bootloader command failed with $result.")
      retryOp(data.withAttemptsIncremented)
    case SendingFailed(request, exception) ⇒
      logger.warn(s"Sending $request failed due to $exception, reconnect ...", exception)
      reconnect(onReconnect(data.withAttemptsIncremented))
    // This case must stay above the general ExceptionResponse case, or busy units would be failed
    // instead of reconnected.
    case ExceptionResponse(ExceptionCode.SlaveDeviceBusy) ⇒
      logger.warn(s"Unable to update slave because of exception code: ${ExceptionCode.SlaveDeviceBusy}.")
      disconnect(reconnect(onReconnect(data.withAttemptsIncremented)))

    case ExceptionResponse(exceptionCode) ⇒
      logger.error(s"Fatal modbus exception response with code $exceptionCode")
      failSlave(data.commonData)
    case ChecksumError(expected, got) ⇒
      logger.warn(s"Bootloader command failed with checksum error, expected $expected, but got $got.")
      disconnect(reconnect(onReconnect(data.withAttemptsIncremented)))
  }

  /**
   * Failure handling while leaving the bootloader. A non-success status fails the unit instead of
   * retrying. Transport failures still reconnect and then run onReconnect.
   */
  private[this] def exitFailure[D <: Data.Programming[D]](data: D)
                                                         (onReconnect: D ⇒ Unit): Receive = {
    handleFailure(data)(
      retryOp = { failedData ⇒
        logger.error("Exit bootloader failed. Moving on to next slave.")
        failSlave(failedData.commonData)
      }
    )(onReconnect)
  }

  /**
   * Asks for the application checksum. A value of 0 counts as bad and restarts the unit through
   * exitAndRetrySlave. Any other value closes the rows reader and exits the bootloader before the
   * final device check. All failures in this step restart the unit rather than retrying the verify
   * command.
   */
  private[this] def verifyApplication[D <: Data.Programming[D]](data: D): Unit = {
    def verifyingApplication(verifyingData: D): Receive =
      handleFailure(verifyingData)(exitAndRetrySlave[D])(exitAndRetrySlave[D]).orElse[Any, Unit] {
        case res: BootloaderResponse
          if res.result.isInstanceOf[CommandResult.VerifyApplication] ⇒
          val CommandResult.VerifyApplication(_, checksum) = res.result.asInstanceOf[CommandResult.VerifyApplication]
          if (checksum == 0) {
            logger.error(s"Bad application checksum $checksum for unit: ${verifyingData.currentSlave}. Retry: ${verifyingData.attempt}")
            exitAndRetrySlave(verifyingData.resetAttempts)
          }
          else {
            BootloadableResource.closeCurrentReader()
            exitAndMoveOn(verifyingData.resetAttempts)
          }
      }

    attempt("Verify application checksum", data, bootloaderConfig.bootloader.maxAttempts.verifyApp)(
      { data: D ⇒
        modbus ! BootloaderRequest(data.currentSlave, Command.VerifyApplication)
        context.become(verifyingApplication(data))
      },
      exitAndFailSlaveAtProgramming(data)
    )
  }

  /**
   * Exits the bootloader, then starts the unit again from the header read. The unit address is put
   * back in front of the pending list, and the unit-level attempt in Common goes up by one. Two
   * counters are checked against maxAttempts.app: the step attempt for the exit command and the
   * Common attempt for reprogramming. With an app limit of 3, a unit whose Common attempt is 3 is
   * failed instead of being restarted a fourth time.
   */
  private[this] def exitAndRetrySlave[D <: Data.Programming[D]](data: D): Unit = {
    def exitingForRetry(exitingData: D): Receive =
      exitFailure(exitingData)(exitAndRetrySlave[D]).orElse[Any, Unit] {
        case res: BootloaderResponse
          if res.result.isInstanceOf[CommandResult.ExitBootloader] &&
            StatusCode.Success == res.result.asInstanceOf[CommandResult.ExitBootloader].statusCode ⇒
          attempt(s"Programming ${exitingData.currentSlave}", exitingData.commonData, bootloaderConfig.bootloader.maxAttempts.app)(
            { retryData: Common ⇒
              checkNextSlave(retryData.currentSlave +: retryData.pendingSlaves, retryData.attempt + 1)
            },
            failSlave(exitingData.commonData)
          )
      }

    attempt(s"Retry program application for slave ${data.currentSlave}", data, bootloaderConfig.bootloader.maxAttempts.app)(
      { attemptData: D ⇒
        sendExitBootloader(attemptData)
        context.become(exitingForRetry(attemptData))
      },
      failSlave(data.commonData)
    )
  }

  private[this] def exitAndFailSlaveAtProgramming[D <: Data.Programming[D]](data: D): Unit =
    // Programming data only adds to Common, so failing after exit needs just the unit fields.
    exitAndFailSlaveAtCommon(data.commonData)

  /**
   * Sends ExitBootloader and fails the unit after a successful reply. Every failure case,
   * including a reconnect, also ends in failSlave, so this exit is never retried.
   */
  private[this] def exitAndFailSlaveAtCommon(data: Common): Unit = {
    sendExitBootloader(data)
    context.become(handleFailure(data)(failSlave)(failSlave).orElse[Any, Unit] {
      case res: BootloaderResponse
        if res.result.isInstanceOf[CommandResult.ExitBootloader] &&
          StatusCode.Success == res.result.asInstanceOf[CommandResult.ExitBootloader].statusCode ⇒
        failSlave(data)
    })
  }

  /**
   * Only sends the request. Each caller installs the behaviour that waits for the reply.
   */
  private[this] def sendExitBootloader[D <: Data[D]](data: D): Unit =
    modbus ! BootloaderRequest(data.currentSlave, Command.ExitBootloader)

  /**
   * Leaves the bootloader after a good application checksum. A successful ExitBootloader reply, or
   * an IllegalFunction exception, counts as having left bootloader mode. Either one leads to a
   * read-back of the device id and state. Non-success exit statuses are caught earlier by
   * exitFailure and fail the unit.
   */
  private[this] def exitAndMoveOn[D <: Data.Programming[D]](data: D): Unit = {
    def exiting(data: D): Receive = {
      val bootloaderModeLeft: Receive = {
        case ExceptionResponse(ExceptionCode.IllegalFunction) ⇒
          checkDeviceIdForProgrammingSuccess(data.resetAttempts)
      }
      // bootloaderModeLeft must come before exitFailure. Otherwise handleFailure would treat the
      // IllegalFunction response as a fatal exception code.
      bootloaderModeLeft.orElse(exitFailure(data)(exitAndMoveOn[D])).orElse[Any, Unit] {
        case res: BootloaderResponse
          if res.result.isInstanceOf[CommandResult.ExitBootloader] ⇒
          checkDeviceIdForProgrammingSuccess(data.resetAttempts)
      }
    }

    attempt("Exit bootloader and move on", data, bootloaderConfig.bootloader.maxAttempts.exitBootloaderAndMoveOn)(
      { retriedData: D ⇒
        sendExitBootloader(retriedData)
        context.become(exiting(retriedData))
      },
      failSlave(data.commonData)
    )
  }

  /**
   * Reads the whole header after the exit. A device id that still contains BootloaderId, or one
   * that cannot be parsed, fails the unit. Any other id leads to the state check. Retries and
   * reconnects pass the incremented checkingData back in as the new data.
   */
  private[this] def checkDeviceIdForProgrammingSuccess[D <: Data.Programming[D]](data: D): Unit = {
    def checkingDeviceInfoForProgrammingSuccess(checkingData: D, data: D): Receive = {
      handleFailure(checkingData)(checkDeviceIdForProgrammingSuccess[D])(checkDeviceIdForProgrammingSuccess[D]).orElse[Any, Unit] {
        case ReadHoldingRegistersResponse(registers) ⇒
          deviceIdOpt(registers) match {
            case Some(deviceId) if deviceId.contains(BootloaderId) ⇒
              logger.error(s"Bootloading process seemed successful. However, PSoC reset started into bootloader mode.")
              failSlave(checkingData.commonData)
            case Some(_) ⇒
              handleDeviceStateAfterExit(data, checkingData, registers)
            case None ⇒
              logger.error(s"Bootloading process seemed successful. " +
                s"However, device id could not be parsed from registers: ${RegisterValue.asString(registers)}.")
              failSlave(checkingData.commonData)
          }
      }
    }

    attempt("Polling device id for programming success verification", data, bootloaderConfig.bootloader.maxAttempts.pollDeviceIdRetries)(
      { attemptData: D ⇒
        modbus ! ReadHoldingRegistersRequest(attemptData.currentSlave, ModbusHeader.Address, ModbusHeader.Length)
        context.become(checkingDeviceInfoForProgrammingSuccess(attemptData, data))
      },
      failSlave(data.commonData)
    )
  }

  /**
   * Slices the registers from the state address. A state of Off or Error is taken as success and
   * reported with totalSize; the next unit then starts at attempt 1. State On, or registers that
   * do not parse as a state, fail the unit.
   */
  private[this] def handleDeviceStateAfterExit[D <: Data.Programming[D]](data: D, checkingData: D, registers: immutable.Seq[RegisterValue]): Unit = {
    val stateRegisters = registers.drop(ModbusHeader.PSoC.State.Address.intValue)
    stateRegisters match {
      case ModbusHeader.PSoC.State.FromRegisters(Off | Error) ⇒
        resultReceiver ! ProgrammingSuccess(busId, data.currentSlave, data.bootloadable.totalSize)
        checkNextSlave(data.commonData.pendingSlaves, FirstAttempt)
      case ModbusHeader.PSoC.State.FromRegisters(On) ⇒
        logger.error(s"Bootloading process seemed successful. " +
          s"However, device started into state State.On unexpectedly: ${RegisterValue.asString(registers)}.")
        failSlave(checkingData.commonData)
      case _ ⇒
        logger.error(s"Bootloading process seemed successful. " +
          s"However, reading device state yielded unexpected registers: $stateRegisters.")
        failSlave(checkingData.commonData)
    }
  }

  /**
   * Reports the failure and moves on. The rows reader stays open until the next openRowsReader
   * call, stopAll, or postStop closes it.
   */
  private[this] def failSlave(data: Common): Unit = {
    logger.error(s"Slave ${data.currentSlave} could not be programmed!")
    resultReceiver ! ProgrammingFailed(busId, data.currentSlave)
    checkNextSlave(data.pendingSlaves, FirstAttempt)
  }

  /**
   * The attempt argument becomes the unit-level attempt in Common; the first step always starts at
   * FirstAttempt. The map lookup always finds an entry, because every address passed here comes
   * from the map's keys. A bootloadable with no arrays fails before any request is sent.
   */
  private[this] def checkNextSlave(pendingSlaves: Seq[UnitAddress], attempt: Int): Unit = {
    if (pendingSlaves.nonEmpty) {
      val commonData = Common(pendingSlaves.head, pendingSlaves.tail, attempt)
      val bootloadable = bootloadableByUnitAddress(pendingSlaves.head)
      if (bootloadable.arrays.isEmpty) {
        logger.error(s"Bootloadable data in ${bootloadable.resourceUrl} for ${commonData.currentSlave} does not contain any arrays. Trying next unit.")
        failSlave(commonData)
      }
      else
        checkPSoCIdAndBootloaderMode(Starting(commonData, bootloadable, FirstAttempt))
    }
    else {
      // No units are left. The actor stops, and postStop closes any reader still open.
      context.stop(self)
    }
  }

  /**
   * Holds at most one open RowsReader. Opening a new one first closes the previous reader.
   */
  private[this] object BootloadableResource {
    def openRowsReader(bootloadable: Bootloadable)
                      (onSuccess: RowsReader ⇒ Unit)
                      (onFail: ⇒ Unit): Unit =
      // Only IOException is caught. Other exceptions propagate out of the message handler.
      try {
        currentReader.foreach(_.close())
        val reader = bootloadable.openRowsReader()
        // Rejecting readers without rows ensures that startNextRow's first next() has a row to
        // return.
        if (reader.rowsIterator.hasNext) {
          currentReader = Some(reader)
          onSuccess(reader)
        }
        else {
          logger.error(s"No programmable rows in bootloadable at ${bootloadable.resourceUrl}.")
          reader.close()
          onFail
        }
      }
      catch {
        case ex: IOException ⇒
          logger.error(s"Unable to open input stream for ${bootloadable.resourceUrl}. " +
            "Strange, because if we reached this point, the bootloadable has already been fully and successfully parsed.", ex)
          onFail
      }

    private[this] var currentReader: Option[RowsReader] = None

    def closeCurrentReader(): Unit = {
      currentReader.foreach(_.close())
      currentReader = None
    }
  }

  /**
   * Runs onAttempt while data.attempt ≤ maxAttempts; otherwise logs and runs the by-name onFail.
   * With a limit of 3, attempts 1, 2 and 3 send, and attempt 4 gives up. A limit of 0 gives up at
   * once.
   */
  private[this] def attempt[D <: Data[D]](operationName: String, data: D, maxAttempts: Int)
                                         (onAttempt: D ⇒ Unit, onFail: ⇒ Unit): Unit = {
    if (data.attempt <= maxAttempts) {
      logger.debug(s"Executing attempt ${data.attempt} of $operationName on ${data.currentSlave}.")
      onAttempt(data)
    }
    else {
      logger.error(s"$operationName failed after $maxAttempts attempts, giving up.")
      onFail
    }
  }

}

object BootloaderActor {

  private[bootloader] val FirstAttempt = 1

  /**
   * Compared exactly in the first header check, and as a substring while polling and after exit.
   */
  private[bootloader] val BootloaderId = "7600BTLD"

  /**
   * Together with DataSizeLength, subtracted from the RTU buffer to get chunkSize.
   */
  private[bootloader] val CommandCodeLength = 1
  private[bootloader] val DataSizeLength = 1

  /**
   * Takes the first DeviceId.Length registers of whatever slice it is given and parses two
   * characters per register. It returns None when the characters are invalid, as the header
   * check's log message reports.
   */
  private def deviceIdOpt(registers: immutable.Seq[RegisterValue]): Option[String] =
    ModbusRegistersFormatter.parseStringN(ModbusHeader.Device.DeviceId.Length * 2, registers.take(ModbusHeader.Device.DeviceId.Length))

  /**
   * Reads only the device id registers. It is used while polling for bootloader mode.
   */
  private def deviceIdRequestForSlave(slaveAddress: UnitAddress): ReadHoldingRegistersRequest =
    ReadHoldingRegistersRequest(slaveAddress, ModbusHeader.Device.DeviceId.Address, ModbusHeader.Device.DeviceId.Length)

  /**
   * Hex form of each byte joined with colons, used only in debug logs.
   */
  private def bytesToString(bytes: Array[Byte]): String = bytes.map(_.toHexAscii).mkString(":")

  def props(busId: SerialPortId,
            resultReceiver: ActorRef,
            modbusActorProps: Props,
            bootloadablesByUnitAddress: Map[UnitAddress, Bootloadable]): Props =
    // The constructor is private, so instances are created only through these Props.
    Props(new BootloaderActor(busId, resultReceiver, modbusActorProps, bootloadablesByUnitAddress))

  /**
   * F-bounded, so withAttemptsIncremented and resetAttempts return the concrete data type. attempt
   * is the counter for the current step, checked by attempt(). commonData lets failSlave accept
   * the unit fields from any step.
   */
  private[bootloader] sealed trait Data[D <: Data[D]] {
    self: D ⇒
    val attempt: Int
    def currentSlave: UnitAddress
    def pendingSlaves: Seq[UnitAddress]
    def withAttemptsIncremented: D
    def resetAttempts: D
    def commonData: Common
  }

  private[bootloader] object Data {

    /**
     * Data for steps that have chosen a bootloadable. The unit fields are taken from the embedded
     * Common.
     */
    sealed trait Programming[D <: Programming[D]] extends Data[D] {
      self: D ⇒
      def commonData: Common

      def bootloadable: Bootloadable

      final override def currentSlave: UnitAddress = commonData.currentSlave

      final override def pendingSlaves: Seq[UnitAddress] = commonData.pendingSlaves
    }

    /**
     * Data that can start row programming. It carries the progress count and the shared rows
     * reader.
     */
    sealed trait ProgrammingRows[D <: ProgrammingRows[D]] extends Programming[D] {
      self: D ⇒
      def sentData: Int

      def rowsReader: RowsReader
    }

    /**
     * Unit-level data. Here attempt counts whole-unit restarts, not step retries. commonData
     * returns this, so Common itself can be failed or retried.
     */
    case class Common(currentSlave: UnitAddress,
                      pendingSlaves: Seq[UnitAddress],
                      attempt: Int) extends Data[Common] {
      override def commonData: Common = this

      def withAttemptsIncremented: Common = copy(attempt = attempt + 1)

      def resetAttempts: Common = copy(attempt = FirstAttempt)
    }

    /**
     * Its attempt is the step counter, separate from commonData.attempt.
     */
    case class Starting(commonData: Common,
                        bootloadable: Bootloadable,
                        attempt: Int) extends Programming[Starting] {
      def withAttemptsIncremented: Starting = copy(attempt = attempt + 1)

      def resetAttempts: Starting = copy(attempt = FirstAttempt)
    }

    /**
     * currentArray is the array being checked, and pendingSizes holds the array ids still to
     * check, in ascending order.
     */
    case class Sizing(commonData: Common,
                      currentArray: UByte,
                      pendingSizes: Seq[UByte],
                      bootloadable: Bootloadable,
                      rowsReader: RowsReader,
                      attempt: Int) extends ProgrammingRows[Sizing] {
      def withAttemptsIncremented: Sizing = copy(attempt = attempt + 1)

      override def sentData: Int = 0

      override def resetAttempts: Sizing = copy(attempt = FirstAttempt)
    }

    /**
     * copy keeps the same pendingChunks iterator, so consumed chunks stay consumed across copies.
     * retryRow supplies a fresh iterator when a row is resent.
     */
    case class ProgrammingRow(commonData: Common,
                              row: Row,
                              sentData: Int,
                              pendingChunks: Iterator[Array[Byte]],
                              bootloadable: Bootloadable,
                              rowsReader: RowsReader,
                              attempt: Int) extends ProgrammingRows[ProgrammingRow] {
      def withAttemptsIncremented: ProgrammingRow = copy(attempt = attempt + 1)

      override def resetAttempts: ProgrammingRow = copy(attempt = FirstAttempt)
    }

  }

}
