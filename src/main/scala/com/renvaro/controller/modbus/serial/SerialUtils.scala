/*
 * Opens a serial port and configures it from the application's connection settings. It also gives
 * the names of the dispatchers used to send and receive on the serial line. Three ParameterMapping
 * tables turn data bits, parity and stop bits into purejavacomm constants, and openSerialPort uses
 * them through `their`. The whole open runs inside a Try, so any failure comes back as a Failure
 * rather than being thrown.
 */
package com.renvaro.controller.modbus.serial

import java.io.IOException

import com.renvaro.controller.common.serial.{ConnectionSettings, Parity, StopBits}
import purejavacomm.{CommPortIdentifier, SerialPort}

import scala.util.Try

object SerialUtils {

  // names of the dispatchers used for sending to and receiving from the serial line
  private val packageName = getClass.getPackage.getName
  /**
   * Resolves to e.g. "com.renvaro.controller.modbus.serial.serial-sender-dispatcher", so the
   * dispatcher config must use the same package path.
   */
  val serialSenderDispatcher = s"$packageName.serial-sender-dispatcher"
  val serialReceiverDispatcher = s"$packageName.serial-receiver-dispatcher"

  /**
   * A two-way lookup between local values and purejavacomm constants. Looking up a value that is
   * not in the map throws IllegalArgumentException.
   */
  class ParameterMapping[A, B](val typeName: String, mineToTheirs: Map[A, B]) {
    /**
     * The reverse map is built by swapping each pair. If two keys shared one value, only one of
     * them would remain after the swap.
     */
    private[this] val theirsToMine = mineToTheirs.map(_.swap)

    def mine(their: B): A =
      theirsToMine.getOrElse(their, throw new IllegalArgumentException(s"value $their from serial line is not supported"))

    def their(mine: A): B =
      mineToTheirs.getOrElse(mine, throw new IllegalArgumentException(s"value $mine is not supported by purejavacomm"))
  }

  val dataBits = new ParameterMapping("data bits", Map(
    8 -> purejavacomm.SerialPort.DATABITS_8,
    7 -> purejavacomm.SerialPort.DATABITS_7,
    6 -> purejavacomm.SerialPort.DATABITS_6,
    5 -> purejavacomm.SerialPort.DATABITS_5))

  val parity = new ParameterMapping("parity", Map(
    Parity.None -> purejavacomm.SerialPort.PARITY_NONE,
    Parity.Odd -> purejavacomm.SerialPort.PARITY_ODD,
    Parity.Even -> purejavacomm.SerialPort.PARITY_EVEN,
    Parity.Space -> purejavacomm.SerialPort.PARITY_SPACE,
    Parity.Mark -> purejavacomm.SerialPort.PARITY_MARK))

  val stopBits = new ParameterMapping("stop bits", Map(
    StopBits.One -> purejavacomm.SerialPort.STOPBITS_1,
    StopBits.OneAndAHalf -> purejavacomm.SerialPort.STOPBITS_1_5,
    StopBits.Two -> purejavacomm.SerialPort.STOPBITS_2))

  def openSerialPort(connectionSettings: ConnectionSettings, callerName: String): Try[SerialPort] = Try {
    // Waits up to 1000 ms for the port. An unknown port id throws here, and the Try turns that
    // into a Failure.
    val serialPort = CommPortIdentifier.getPortIdentifier(connectionSettings.serialPortId.value).open(callerName, 1000)
    serialPort match {
      case sp: SerialPort =>
        try {
          sp.setSerialPortParams(
            connectionSettings.baud,
            dataBits.their(connectionSettings.dataBits),
            stopBits.their(connectionSettings.stopBits),
            parity.their(connectionSettings.parity))
        } catch {
          // Closing the port before rethrowing means a port that fails to configure is not left
          // open.
          case e: Throwable =>
            sp.close()
            throw e
        }
        sp
      // Any port that is not a SerialPort is closed before the IOException ends the Try as a
      // Failure.
      case v =>
        v.close()
        throw new IOException(s"Connection Failed: invalid port opened: $v")
    }
  }
}
