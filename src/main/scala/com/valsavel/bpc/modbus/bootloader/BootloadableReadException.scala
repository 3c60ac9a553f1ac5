/*
 * Shared IOException base that prefixes every bootloadable read error with its source URI.
 */
package com.valsavel.bpc.modbus.bootloader

import java.io.IOException

abstract class BootloadableReadException(uri: String, msg: String)
  extends IOException(s"Exception while reading $uri: $msg")
