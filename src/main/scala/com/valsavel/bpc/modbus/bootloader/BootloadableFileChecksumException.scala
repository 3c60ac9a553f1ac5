/*
 * Checksum mismatch while reading a bootloadable resource, raised as a read error.
 */
package com.valsavel.bpc.modbus.bootloader

class BootloadableFileChecksumException(uri: String, calculated: String, read: String)
  extends BootloadableReadException(uri, s"Checksum mismatch, expected $calculated but got $read.")
