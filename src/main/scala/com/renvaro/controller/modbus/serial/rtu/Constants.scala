/*
 * Byte widths of Modbus RTU frame fields; EnvelopeSize is the unit byte plus the two-byte CRC, so
 * 3.
 */
package com.renvaro.controller.modbus
package serial
package rtu

object Constants
{
  val CRCLength = 2
  val ExceptionResponseLength = 2
  val UnitLength = 1
  val FunctionCodeLength = 1
  val RegisterAddressLength = 2
  val RegisterCountLength = 2
  val RegisterLength = 2
  val ByteCountLength = 1
  val EnvelopeSize = UnitLength + CRCLength
}
