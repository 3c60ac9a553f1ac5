package com.valsavel.bpc.utils.psoc

import com.renvaro.controller.modbus.api.ModbusRegistersFormatter.parse32BitInteger
import com.renvaro.controller.modbus.api.RegisterValue

object SiliconId {

  // Combines two 32 bit words; the low word is taken as unsigned so it cannot overwrite the high word
  def apply(high: Long, low: Long): SiliconId = new SiliconId(high << 32 | (low & 0xFFFFFFFFL))

  /**
   * The first two registers form the high word and all the rest the low word; if either fails to
   * parse, the result is None.
   */
  def fromRegisters(registers: scala.collection.immutable.Seq[RegisterValue]): Option[SiliconId] =
    for {
      high <- parse32BitInteger(registers.take(2))
      low <- parse32BitInteger(registers.drop(2))
    } yield SiliconId(high, low)
}

case class SiliconId(private val id: Long) extends AnyVal {

  def toLong: Long = id

  /**
   * No leading zeros are kept, so an id of 0x1FF gives "1ff".
   */
  def hexString: String = id.toHexString
}
