/*
 * Derives actor names from serial port ids, e.g. "/dev/ttyS0" becomes "_dev_ttyS0".
 */
package com.valsavel.bpc.modbus

import com.renvaro.controller.common.serial.SerialPortId

package object bootloader {
  def actorNameForBusId(busId: SerialPortId): String = busId.value.replace('/', '_')
}
