package com.renvaro.controller.modbus.serial.pjc

import com.renvaro.controller.utils.logging.Logger
import com.sun.jna.Platform
import jtermios.JTermios
import purejavacomm.NoSuchPortException

object Rs485ModeSetting {

  private[this] class Rs485Exception(message: String) extends Exception(message)

  // ioctl request: read the RS485 settings
  private[this] val TIOCGRS485 = 0x542E

  // ioctl request: write the RS485 settings
  private[this] val TIOCSRS485 = 0x542F

  // RS485 flag bits
  private[this] val SER_RS485_ENABLED    : Int = 1 << 0
  private[this] val SER_RS485_RTS_ON_SEND: Int = 1 << 1
  private[this] val SER_RS485_RX_DURING_TX: Int = 1 << 4

  // buffer for the RS485 settings struct, the flags are in the first word
  private[this] val serial_rs485: Array[Int] = new Array[Int](8)

  /** Setzt für die übergebene PortIdentifier (z.B. /dev/ttyMT1) den Port auf den Kernel-Treiber-RS485-Modus
    * mittels JTermios - ioctl - TIOCSRS485. */
  def setRs485Mode(portIdString: String)(implicit logger: Logger) =
    // Does nothing on other platforms.
    if (Platform.isAndroid() || Platform.isLinux()) {
      // O_NOCTTY keeps the port from becoming the controlling terminal; O_NONBLOCK keeps open from
      // waiting on modem lines.
      val fd = JTermios.open(portIdString, JTermios.O_RDWR | JTermios.O_NOCTTY | JTermios.O_NONBLOCK)
      if (fd < 0) throw new NoSuchPortException
      else {
        try {
          if (JTermios.ioctl(fd, TIOCGRS485, serial_rs485: _*) < 0) throw (new Rs485Exception("RS485 TIOCGRS485 not supported"))
          // Read-modify-write keeps the other flags and fields the kernel returned; only receiving
          // during transmit is cleared before RS485 with RTS on send is set.
          serial_rs485(0) = serial_rs485(0) & ~SER_RS485_RX_DURING_TX
          serial_rs485(0) = serial_rs485(0) | (SER_RS485_ENABLED | SER_RS485_RTS_ON_SEND)
          if (JTermios.ioctl(fd, TIOCSRS485, serial_rs485: _*) < 0) throw (new Rs485Exception("RS485 TIOCSRS485 not supported"))
        }
        catch {
          // An unsupported ioctl is only logged, while a missing port still throws.
          case e: Rs485Exception => logger.warn(s"unsupported ioctl: ${e.getMessage}")
        }
        finally {
          JTermios.close(fd)
        }
      }
    }

}
