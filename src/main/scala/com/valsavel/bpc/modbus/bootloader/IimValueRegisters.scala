package com.valsavel.bpc.modbus.bootloader

import com.renvaro.controller.modbus.api.RegisterAddress

/**
 * Locations of the result values of the IIM verification process.
 *
 * @param Address the first address of the value
 * @param Length the count of registers belonging to the value (according to the modbus specification a register has a length of 16 bits)
 */
private[bootloader] class IimValueRegisters(val Address: RegisterAddress, val Length: Int)

/**
 * Factory so callers can omit 'new'.
 */
private[bootloader] object IimValueRegisters {
  /**
   * Length counts 16-bit registers, so a 32-bit value takes length 2.
   */
  def apply(address: RegisterAddress, length: Int) = new IimValueRegisters(address, length)
}
