package com.renvaro.controller.modbus.serial.rtu

import java.io.{Closeable, IOException, InputStream}

import scala.util._

import akka.actor._
import akka.dispatch.{BoundedMessageQueueSemantics, RequiresMessageQueue}
import purejavacomm._
import com.renvaro.controller.common.serial._
import com.renvaro.controller.modbus.Watchdog
import com.renvaro.controller.modbus.api._
import com.renvaro.controller.modbus.config._
import com.renvaro.controller.modbus.serial.pjc.Rs485ModeSetting
import com.renvaro.controller.modbus.serialization._
import com.renvaro.controller.utils.akka._
import com.renvaro.controller.utils.io._
import com.renvaro.controller.utils.io.ChecksumResult.{Error, Ok}
import com.renvaro.controller.modbus.serial.SerialPortOpener

/**
  * Companion of the Modbus RTU master actor talking to devices over a serial line.
  */
object ModbusSerialMasterActor {

  /**
    * The expected length of an exception response.
    */
  private val ExceptionResponsePackageLength: Int = {
    import Constants._
    ExceptionResponseLength + EnvelopeSize
  }

  def props(serialModbusRtuSerializing: SerialModbusRtuSerializingComponent,
            connSettings: ConnectionSettings,
            serialPortOpener: SerialPortOpener): Props =
    Props(new ModbusSerialMasterActor(serialModbusRtuSerializing, connSettings, serialPortOpener))
      .withDispatcher("com.renvaro.controller.modbus.dispatcher")

  /**
    * Closes a opened [[SerialPort]].
    */
  private def close(port: SerialPort): Unit = {
    try {
      port.removeEventListener()
      port.close()
    } catch {
      // The same port can be closed more than once: by gotoDisconnected, by the watchdog and again
      // in postStop, because currentSerialPort is never cleared. An illegal-state failure from a
      // repeated close is swallowed.
      case _: PureJavaIllegalStateException => () // ok to ignore
    }
  }

  private implicit class CloseablePort(private val port: SerialPort) extends Closeable {
    def close(): Unit = ModbusSerialMasterActor.close(port)
    override def toString: String = s"CloseablePort($port)"
  }

  /**
    * Messages [[ModbusSerialMasterActor]] understands.
    */
  private sealed trait Message
  private object Message {

    /**
      * Indicates that data is available for reading.
      */
    case object DataAvailable extends Message {}

    /**
      * Indicates a successful flushing.
      */
    case object Flushed extends Message {}
  }

  /**
    * All possible data states [[ModbusSerialMasterActor]] can be in.
    */
  private sealed trait Data {
    def client: ActorRef
  }

  /**
    * Contains different types of [[Data]].
    */
  private object Data {

    /**
      * No data available.
      *
      * @param client the [[ActorRef]] which issued a Modbus request.
      */
    case class Empty private(override val client: ActorRef) extends Data
    object Empty {
      /**
       * Without a requesting client, replies go to dead letters.
       */
      def apply(system: ActorSystem): Empty = apply(system.deadLetters)
    }

    /**
      * The [[SerialPort]] as data.
      *
      * @param serialPort the opened serial port.
      * @param client the [[ActorRef]] which issued a Modbus request.
      * @param inputStream the [[InputStream]] of the serialPort.
      * @param crcOutputStream The CRC output stream to write data with a CRC to.
      */
    case class Port(
      serialPort: SerialPort,
      override val client: ActorRef,
      inputStream: InputStream,
      crcOutputStream: CRC16OutputStream
    ) extends Data
    object Port {
      def apply(commPort: SerialPort, client: ActorRef, bufferSize: Int): Port = {
        new Port(
          commPort,
          client,
          commPort.getInputStream(),
          new CRC16OutputStream(new java.io.BufferedOutputStream(new NonFlushingOutputStream(commPort.getOutputStream()), bufferSize))
        )
      }
    }
  }
}

/**
  * A Modbus RTU master talking to devices over a serial line.
  */
final class ModbusSerialMasterActor private[rtu](
  serialModbusRtuSerializing: SerialModbusRtuSerializingComponent,
  connSettings: ConnectionSettings,
  serialPortOpener: SerialPortOpener
) extends Actor
  with RequiresMessageQueue[BoundedMessageQueueSemantics]
  with Watchdog.ActorSupport
  with AkkaLogging
  with ModbusConfigComponent
  with ActorNamespacedConfigComponent
{
  import context._

  private[this] var flushingTask: Cancellable = _
  private[this] var currentSerialPort: Option[SerialPort] = None

  object modbusConfig extends ModbusConfig with ActorNamespacedConfig

  import serialModbusRtuSerializing._
  import ModbusSerialMasterActor._

  // disable the nudge pipe of purejavacomm
  System.setProperty("purejavacomm.usenudgepipe", "false")

  override val supervisorStrategy: OneForOneStrategy = OneForOneStrategy() {
    // Every child failure is passed up to this actor's supervisor.
    case _ => SupervisorStrategy.Escalate
  }

  override def postStop(): Unit = {
    currentSerialPort.foreach(close)
  }

  def receive: Receive = disconnected

  private[this] val disconnected: Receive = pingPong.orElse {
    case Connect =>
      logger.debug(s"Connect to ${connSettings.serialPortId}.")

      // Any port kept from an earlier connection is closed before a new one is opened.
      currentSerialPort.foreach(close)

      serialPortOpener(connSettings, getClass.getName) match {
        case Success(openedSerialPort) =>
          currentSerialPort = Some(openedSerialPort)
          Rs485ModeSetting.setRs485Mode(connSettings.serialPortId.value)

          logger.debug(s"Successfully opened serial connection to ${connSettings.serialPortId}. Starting watchdog.")
          // The watchdog gets the port wrapped as a Closeable so it can close it.
          startWatchdog(modbusConfig, CloseablePort(openedSerialPort))

          // throw away all the stale bytes that are still on the line
          IOUtils.drainInputStream(openedSerialPort.getInputStream())
          scheduleFlushingTask()
          openedSerialPort.addEventListener(new ModbusSerialPortEventListener(self))
          openedSerialPort.notifyOnDataAvailable(true)
          become(flushing(Data.Port(openedSerialPort, sender(), modbusConfig.modbus.serialRtu.bufferSize)))
        case Failure(cause) =>
          sender() ! ConnectionFailed(cause)
      }

    case Disconnect =>
      sender() ! Disconnected
  }

  private[this] def flushing(port: Data.Port): Receive = pingPong.orElse {

    case Message.DataAvailable =>
      cancelFlushingTask()
      logger.debug("Got more stale data to flush.")
      IOUtils.drainInputStream(port.serialPort.getInputStream)
      scheduleFlushingTask()

    // Only a Flushed that arrives while the current flushing task is not cancelled is handled. Any
    // other Flushed matches no case here and is left unhandled.
    case Message.Flushed if !flushingTask.isCancelled =>
      logger.debug("Successfully flushed stale data.")
      cancelFlushingTask()

      // one more drain, just to be sure
      IOUtils.drainInputStream(port.serialPort.getInputStream)

      // now we are flushed, switch to ready
      port.client ! Connected
      // Leaving flushing switches from event-driven draining to blocking reads, so the listener
      // and data-available events are turned off before ready starts.
      port.serialPort.removeEventListener()
      port.serialPort.notifyOnDataAvailable(false)
      port.serialPort.enableReceiveTimeout(modbusConfig.modbus.serialRtu.readTimeout)
      become(ready(port))

    case Disconnect =>
      tryGotoDisconnected(port) {
        logger.debug("Disconnect in flushing")
        cancelFlushingTask()
        gotoDisconnected(port)
      }
  }

  private[this] object Buffer {

    /**
     * A response read needs expectedResponseLength plus the envelope to fit in bufferSize. A
     * larger maxSize makes InputStream.read throw IndexOutOfBoundsException instead of an
     * IOException.
     */
    private[this] val buffer = new Array[Byte](modbusConfig.modbus.serialRtu.bufferSize)
    private[this] val bais = new java.io.ByteArrayInputStream(buffer)
    private[this] var position: Int = 0;
    val crcIn = new CRC16InputStream(bais)

    def read(inputStream: InputStream, length: Int): Unit = {
      position = inputStream.read(buffer, 0, length)
    }

    def reset(): Unit = {
      position = 0
    }

    def resetStream(): Unit = {
      bais.reset()
    }

    def length: Int = position
    def data: Array[Byte] = buffer.take(length)
    def apply(index: Int): Byte = buffer(index)
  }

  /**
    * Sends a request to the serial line and reads the response.
    */
  private[this] def ready(port: Data.Port): Receive = {
    import port._ // put all data attributes in scope

    // Receive handler
    pingPong orElse {
      case request: Request =>
        logger.debug(s"Got a request ${request}, writing to serial line output stream ...")

        val appliedTransactionSerializing = appliedTransactionSerializerByRequest(request)

        import Serializing.unitAddress
        unitAddress.serializeTo(request.unit, crcOutputStream)

        appliedTransactionSerializing.serializeTo(crcOutputStream)
        logger.debug("Serialized request, now send")

        catchingIOException(port) {
          crcOutputStream.writeChecksum()
          crcOutputStream.flush() // flush to the serial line
          // The CRC is restarted after each frame so the next request's checksum does not include
          // this one.
          crcOutputStream.resetCRC()
          logger.debug(s"Sent request ${request}, waiting for response ...")
          val maxSize = appliedTransactionSerializing.expectedResponseLength + Constants.EnvelopeSize
          serialPort.enableReceiveThreshold(maxSize)
          // Because of the receive threshold, this single read waits for maxSize bytes or until
          // the receive timeout set on entering ready. Fewer bytes, or -1, leave a length that
          // fails the checks below.
          Buffer.read(inputStream, maxSize)
          logger.debug("Read response, now parse it ...")

          val error = isError

          val expectedResponseSerializer =
            if (error) DefaultSerialModbusRtuSerializingComponent.TransactionSerializing.Master.Response.ExceptionDeserializer
            else appliedTransactionSerializing.responseDeserializer

          def expectedResponse = {
            !error && Buffer.length == maxSize
          }

          def expectedErrorResponse = {
            error && Buffer.length == ExceptionResponsePackageLength
          }

          // A normal reply must fill exactly maxSize bytes and an exception reply must match its
          // fixed length. Anything else throws an IOException, which replies SendingFailed and
          // disconnects.
          if (expectedResponse || expectedErrorResponse) {
            processResponse(client, expectedResponseSerializer)
            Buffer.reset()
          } else {
            // Bytes are shown in unsigned hex joined by colons. For example, 0x01 and 0x83 print
            // as "1:83".
            val bytes = Buffer.data.map { b => f"${b}%X" }.mkString(":")
            throw new java.io.IOException(s"Unexpected response bytes ${request} => ${bytes}")
          }
        } { cause: IOException =>
          logger.debug(s"Unable to send ${request} due to ${cause}", cause)
          sender() ! SendingFailed(request, cause)
        }

      case Disconnect =>
        tryGotoDisconnected(port) {
          logger.debug("Disconnect in ready.")
          gotoDisconnected(port)
        }
    }
  }

  private[this] def processResponse[R <: Response](client: ActorRef, responseSerializer: ResponseDeserializer[R]): Unit = {
    // This rewinds the stream to byte 0 of the shared buffer and restarts the CRC, so the checksum
    // covers only the frame just read.
    Buffer.resetStream()
    Buffer.crcIn.resetCRC()
    // skip the unit address and the function code
    Serializing.unitAddress.deserializeFrom(Buffer.crcIn)
    // The function code is read through the CRC stream so that it is counted in the checksum.
    Buffer.crcIn.read()
    val parsed = responseSerializer.deserializeFrom(Buffer.crcIn)
    logger.debug(s"Parsed response: $parsed")
    val response = Buffer.crcIn.readAndVerifyChecksum() match {
      case Ok => parsed
      // On a checksum mismatch the client gets a ChecksumError instead of the parsed response.
      case Error(expected, received) => new ChecksumError(expected, received)
    }
    client ! response
  }

  // second byte is function code and high bit is set for an error
  private[this] def isError: Boolean = ErrorCode.isErrorCode(Buffer(1))

  /**
    * Performs a `disconnect` only if the disconnection is requested by the previously saved client.
    *
    * @param sideEffect the action to perform if the sender is the saved client.
    */
  private[this] def tryGotoDisconnected(port: Data.Port)(sideEffect: => Unit): Unit = {
    sender() match {
      // This is a stable-identifier pattern, so it matches only when the sender equals the stored
      // client.
      case port.client =>
        sideEffect
      case client =>
        logger.warn(s"Got an unexpected 'Disconnect' from ${client} but only ${port.client} is allowed to send a 'Disconnect'")
    }
  }

  private[this] def gotoDisconnected(port: Data.Port): Unit = {
    stopWatchdog()
    close(port.serialPort)
    port.client ! Disconnected
    become(disconnected)
  }

  private[this] def scheduleFlushingTask(): Unit = {
    flushingTask =
      system.scheduler.scheduleOnce(
        delay = modbusConfig.modbus.serialRtu.flushingTime,
        receiver = self,
        message = Message.Flushed
      )(system.dispatcher)
  }

  private[this] def cancelFlushingTask(): Unit = flushingTask.cancel()

  private[this] def catchingIOException(openPortData: Data.Port)(block: => Unit)(onIoException: IOException => Unit): Unit = {
    try {
      block
    } catch {
      case ex: IOException =>
        onIoException(ex)
        logger.debug("IOException while accessing serial port.", ex)
        // The sender is told SendingFailed first, then the port is closed, the client gets
        // Disconnected and the actor returns to disconnected.
        gotoDisconnected(openPortData)
    }
  }

  /**
    * Serial event listener that notifies an actor about available data.
    *
    * @param receiver The actor ref to delegate the event to.
    */
  class ModbusSerialPortEventListener(receiver: ActorRef) extends SerialPortEventListener {
    def serialEvent(serialPortEvent: SerialPortEvent): Unit = {
      serialPortEvent.getEventType match {
        // The listener runs outside the actor, so it only forwards a message and never touches
        // actor state.
        case SerialPortEvent.DATA_AVAILABLE if serialPortEvent.getNewValue =>
          receiver ! Message.DataAvailable
        case _ => () // nothing
      }
    }
  }
}
