/*
 * Lists stop-bit counts named by numeric strings, so withName("1.5") returns OneAndAHalf.
 */
package com.renvaro.controller.common.serial

object StopBits extends Enumeration {
  val One = Value("1")
  val OneAndAHalf = Value("1.5")
  val Two = Value("2")
}
