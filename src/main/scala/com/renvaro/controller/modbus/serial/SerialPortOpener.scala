/*
 * Opens serial ports through a replaceable function; Default hands the settings and caller name to
 * SerialUtils.openSerialPort and returns its Try.
 */
package com.renvaro.controller.modbus.serial

import com.renvaro.controller.common.serial.ConnectionSettings
import purejavacomm.SerialPort

import scala.util.Try

/**
 * Extending Function2 lets any opener be passed where a (ConnectionSettings, String) =>
 * Try[SerialPort] is expected.
 */
trait SerialPortOpener extends ((ConnectionSettings, String)=>Try[SerialPort]){
  def apply(connectionSettings: ConnectionSettings, callerName: String): Try[SerialPort]
}

object SerialPortOpener{
  val Default: SerialPortOpener = new SerialPortOpener{
    def apply(connectionSettings: ConnectionSettings, callerName: String): Try[SerialPort] = {
      SerialUtils.openSerialPort(connectionSettings, callerName)
    }
  }
}
