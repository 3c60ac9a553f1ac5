/*
 * Shared zero and one data-length values for the result serializers.
 */
package com.valsavel.bpc.modbus.bootloader

import com.renvaro.controller.utils.unsigned._

package object serializing {
  private[serializing] val ZeroBytes = 0.toUByte
  private[serializing] val OneByte = 1.toUByte
}
