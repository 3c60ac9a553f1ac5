/*
 * Wraps a port identifier string in a value class so it can't be mixed up with other strings; the
 * constructor is private, so companion apply is the only way to build one.
 */
package com.renvaro.controller.common.serial

final class SerialPortId private(private val underlying:String) extends AnyVal {

  def value:String = underlying

  /**
   * The wrapper shows in output: the id "abc" prints as SerialPortId(abc).
   */
  override def toString(): String = s"SerialPortId($underlying)"
}

object SerialPortId {

  def apply(id:String):SerialPortId = {
    new SerialPortId(id)
  }
}
