package com.renvaro.controller.common.synchronization.formatter

import com.renvaro.controller.common.informationmodel.internalmodel.InternalModelType
import com.renvaro.controller.modbus.api.RegisterValue

import scala.collection.immutable.Seq

/**
  * Provides methods to format a internal model value to modbus registers and parse modbus registers to a int model type.
  *
  * @tparam A The native type of the internal model type
  * @tparam B The internal model type
  */
trait InternalModelTypeFormatter[A, B <: InternalModelType[A]] {

  /**
    * Formats a internal model value using the binary representation of the modbus registers.
    *
    * @param value the value to format
    * @return the formatted registers
    */
  def toRegisters(value: A): Seq[RegisterValue]

  /**
    * Parses the registers to a internal model type
    *
    * @param registers The registers to parse
    * @return The parsed type or None if no parsing is possible
    */
  def fromRegisters(registers: Seq[RegisterValue]): Option[A]

  /**
    * Number of registers this type uses
    */
  def numRegisters: Int

  /**
    * Shortcut for [[toRegisters()]]
    */
  final def apply(value: A) = toRegisters(value)

  /**
    * Shortcut for [[fromRegisters]]
    */
  final def unapply(registers: Seq[RegisterValue]): Option[A] = fromRegisters(registers)

}

/**
 * Mix in to call the formatters as plain functions, with the formatter found implicitly from the
 * value's types.
 */
trait InternalModelTypeFormatterOps {

  def toRegisters[A, B <: InternalModelType[A]](value: A)(implicit formatter: InternalModelTypeFormatter[A, B]): Seq[RegisterValue] = {
    formatter.toRegisters(value)
  }

  /**
   * Only the first numRegisters registers reach the formatter. For example, with numRegisters 2
   * and five registers, registers 0 and 1 are parsed and the rest are ignored. A shorter sequence
   * is passed on unchanged.
   */
  def fromRegisters[A, B <: InternalModelType[A]](registers: Seq[RegisterValue])(implicit formatter: InternalModelTypeFormatter[A, B]): Option[A] = {
    formatter.fromRegisters(registers take formatter.numRegisters)
  }
}
