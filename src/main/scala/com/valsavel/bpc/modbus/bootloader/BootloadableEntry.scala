package com.valsavel.bpc.modbus.bootloader

import java.io.InputStream
import java.net.URL

import com.renvaro.controller.utils.performance.Maybe
import com.renvaro.controller.utils.version.ShortVersion
import com.valsavel.bpc.modbus.bootloader.ModbusHeader.PSoC.Id

/**
 * Bootloadable data.
 * The factory opens a new stream from the resource on every call.
 */
case class BootloadableEntry(psocId: Id, version: ShortVersion, resource: URL, sha256: String) {
  /**
   * Each call of the returned function opens a new stream; nothing here closes it.
   */
  def inputStreamFactory: () => InputStream = {
    () => {
      resource.openStream() match {
        case Maybe(stream) => stream
        // The exception names the resource URL.
        case _ => throw new ResourceNotFoundException(resource.toString)
      }
    }
  }
}
