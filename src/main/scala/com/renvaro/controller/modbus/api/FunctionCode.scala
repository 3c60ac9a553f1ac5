/*
 * Wraps raw Modbus function-code bytes in value classes whose isEmpty and get let them serve as
 * name-based extractor results. FunctionCode and ErrorCode have complementary isEmpty tests built
 * on isErrorCode, and error codes map to and from function codes by a 0x80 offset.
 */
package com.renvaro.controller.modbus.api

import com.renvaro.controller.utils.compiler.distinctor.MethodDistinctor

final class FunctionCode private(private val underlying: Byte) extends AnyVal {
  def byteValue: Byte = underlying

  def get: Byte = underlying

  // Empty (no match in extractor patterns) when the byte is an error code
  def isEmpty: Boolean = ErrorCode.isErrorCode(underlying)

  /**
   * The known constants match by their wrapped byte; any other byte prints in hex, e.g. 0x2B gives
   * FunctionCode(0x2B).
   */
  override def toString(): String = this match {
    case FunctionCode.ReadHoldingRegisters => "ReadHoldingRegisters"
    case FunctionCode.WriteSingleRegister => "WriteSingleRegister"
    case FunctionCode.WriteMultipleRegisters => "WriteMultipleRegisters"
    case FunctionCode.ReadWriteMultipleRegisters => "ReadWriteMultipleRegisters"
    case _ => f"FunctionCode(0x$byteValue%X)"
  }
}

object FunctionCode {
  val ReadHoldingRegisters = FunctionCode(0x03.toByte)
  val WriteSingleRegister = FunctionCode(0x06.toByte)
  val WriteMultipleRegisters = FunctionCode(0x10.toByte)
  val ReadWriteMultipleRegisters = FunctionCode(0x17.toByte)

  def apply(byte: Byte): FunctionCode = new FunctionCode(byte)

  /**
   * Returns its argument, so the pattern fails for error bytes and otherwise binds the raw byte.
   */
  def unapply(fc: FunctionCode): FunctionCode = fc

  // The implicit parameter only keeps this overload apart from the one above after erasure
  def unapply(byte: Byte)(implicit methodDistinctor: MethodDistinctor.type = MethodDistinctor): FunctionCode = new FunctionCode(byte)
}

final class ErrorCode private(private val underlying: Byte) extends AnyVal {
  def byteValue: Byte = underlying

  /**
   * Masks to unsigned before subtracting, e.g. byte 0x83 gives 131 - 128 = 3,
   * ReadHoldingRegisters.
   */
  def functionCode: FunctionCode = FunctionCode(((underlying & 0xFF) - ErrorCode.BaseValue).toByte)

  def isEmpty: Boolean = !ErrorCode.isErrorCode(underlying)

  def get: Byte = underlying
}

object ErrorCode {
  val BaseValue = 0x80

  def apply(byte: Byte): ErrorCode = new ErrorCode(byte)

  def apply(fc: FunctionCode)(implicit methodDistinctor: MethodDistinctor.type = MethodDistinctor): ErrorCode = apply((fc.byteValue + BaseValue).toByte)

  /**
   * 0x80 itself is not an error code.
   */
  def isErrorCode(byte: Byte): Boolean = (byte & 0xFF) > BaseValue && (byte & 0xFF) <= 0XFF
}
