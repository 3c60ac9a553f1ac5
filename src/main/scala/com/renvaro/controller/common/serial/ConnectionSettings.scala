/*
 * Bundles a serial port's identifier with the baud rate, data bits, parity and stop-bit settings
 * used for one connection.
 */
package com.renvaro.controller.common.serial

case class ConnectionSettings(serialPortId: SerialPortId,
                              baud: Int,
                              dataBits: Int,
                              parity: Parity.Value,
                              stopBits: StopBits.Value)
