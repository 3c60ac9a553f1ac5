/*
 * Four limit states, each named by the lowercase string that toString and withName use.
 */
package com.renvaro.opcxmlda.messages

import com.renvaro.controller.utils.formatter.Formatter

object OPCLimitBits extends Enumeration
{
  val None = Value("none")
  val Low = Value("low")
  val High = Value("high")
  val Constant = Value("constant")

  implicit val OPCLimitBitsFormatter = Formatter.enumerationFormatter(this)
}
