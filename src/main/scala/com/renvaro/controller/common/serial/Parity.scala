/*
 * Lists the parity modes; each value's name string is what toString prints and what withName looks
 * up.
 */
package com.renvaro.controller.common.serial

object Parity extends Enumeration {
  val None = Value("None")
  val Even = Value("Even")
  val Odd = Value("Odd")
  val Mark = Value("Mark")
  val Space = Value("Space")
}
