package com.renvaro.controller.modbus.api

import scala.collection._

object RegisterValue {
  def apply(i: Int): RegisterValue = {
    // toShort keeps only the low 16 bits, so out-of-range input wraps instead of failing. For
    // example, 65535 is stored as -1 and reads back through asInt as 65535, while 70000 wraps to
    // 4464.
    new RegisterValue(i.toShort)
  }

  /**
   * Return a string representation of a sequence of RegisterValue
   * @param registerValues Sequence of Register Values
   * @return ASCII representation as String of the values
   */
  def asString(registerValues: Seq[RegisterValue]): String = {
    // Each register adds two chars, high byte first, so n registers give 2n chars; an empty
    // sequence gives "".
    registerValues.foldLeft("")((acc, x) => acc + x.asString)
  }

  /**
   * Convert a sequence of RegisterValues to a String Hex representation
   * @param registerValues Sequence of Register Values
   * @return Hex value Sequence of Register Values as String
   */
  def asHexString(registerValues: Seq[RegisterValue]): String = {
    // Every register adds exactly four zero-padded hex digits, so Seq(0x0001, 0x00FF) gives
    // "000100ff".
    registerValues.foldLeft("")((acc, x) => acc + x.asHexString)
  }

  def toString(registerValues: Seq[RegisterValue]): String = {
    s"RegistersValue(hex:0x${asHexString(registerValues)}, int:${registerValues.map(v => v.asInt).mkString("Seq(", ", ", ")")}, string:${asString(registerValues)})"
  }

  /**
   * Pretty print of address / quantity of registers / sequence of register values
   * @param address Start address of Register
   * @param registersQuantity Number of Registers to display
   * @param registers Sequence of RegistersValues to display
   * @return "Pretty print" String of start address, quantity and sequence of registers
   */
  def toString(address: Int, registersQuantity: Int, registers: Seq[RegisterValue]): String = {
    // splitAt clamps: a quantity above the sequence length leaves the tail empty, and zero or
    // below puts every register in the tail.
    var (head, tail) = registers.splitAt(registersQuantity)
    val builder = new StringBuilder(200)
    builder.append(s"  ModbusValueRegisters(address:${address}, quantity:$registersQuantity, hex:0x${asHexString(head)}, " +
      s"int:${head.map(v => v.asInt).mkString("Seq(", ", ", ")")}, " +
      s"string:${asString(head)})")
    // The second line appears only when more registers were supplied than the stated quantity.
    if (!tail.isEmpty)
      builder.append(s"\n  ModbusTailRegisters(quantity:${tail.size}, hex:0x${asHexString(tail)}," +
        s" int:${tail.map(v => v.asInt).mkString("Seq(", ", ", ")")}, " +
        s"string:${asString(tail)})")
    builder.toString()
  }
}

/**
 * RegisterValue as Value Class encapsulating a Short representing a value of a Modbus Register
 *
 * @param underlying Short representing the bit pattern of the register value
 */
final case class RegisterValue(val underlying: Short) 
extends AnyVal {

  /**
   * Integer value representation of this Register Value
   * @return Integer representation of this register value
   */
  def asInt = underlying & 0xFFFF // Bit mask with Integer 65535 to avoid that Java created a signed Int

  /**
   * Return the Register value as ASCII representation
   * @return
   */
  def asString = "" + ((underlying >>> 8) & 0xFF).toChar + (underlying & 0xFF).toChar

  /**
   * Return the Register value as Version Number representation (e.g. Major.Minor)
   * @return String containing dot-separated numbers in Major.Minor
   */
  def asVersionString = ((underlying >>> 8) & 0xFF) + "." + (underlying & 0xFF) // e.g. Version Firmware 1.23

  /**
   * Return the Register value as Hexadecimal String
   * @return
   */
  def asHexString: String = f"${asInt}%04x" // e.g. 1234

  /**
   * Lift the function f to transform this RegisterValue
   * @param f function that transforms Short to Short
   * @return RegisterValue containing f(this.underlying)
   */
  def map(f: Short => Short): RegisterValue = RegisterValue(f(underlying))

  override def toString: String = s"RegisterValue(hex:0x${asHexString}; int:${asInt}; string:${asString})"
}
