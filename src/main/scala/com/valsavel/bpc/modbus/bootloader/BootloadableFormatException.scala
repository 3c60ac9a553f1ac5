/*
 * Read error for malformed bootloadable content, carrying the caller's own message.
 */
package com.valsavel.bpc.modbus.bootloader

class BootloadableFormatException(uri: String, msg: String) extends BootloadableReadException(uri, msg)
