/*
 * A read failure raised when a row's stored checksum differs from the one computed over its data.
 */
package com.valsavel.bpc.modbus.bootloader

import com.renvaro.controller.utils.unsigned._

/**
 * The message gives the row, the array, then the computed and the read checksum.
 */
class RowChecksumException(uri: String, arrayId: UByte, rowId: UShort, calculated: Byte, read: Byte)
  extends BootloadableReadException(uri, s"Row checksum mismatch for row $rowId in array $arrayId, expected $calculated but got $read.")
