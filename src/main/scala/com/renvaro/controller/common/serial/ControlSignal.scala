/*
 * Models RS-232 control lines as case objects, grouped by the side that drives them: DCE (CTS,
 * DSR, RI, CD) and DTE (DTR, RTS), each with an all set.
 */
package com.renvaro.controller.common.serial

case object CTS extends DCEControlSignal
case object DSR extends DCEControlSignal
case object RI  extends DCEControlSignal
case object CD  extends DCEControlSignal

trait DCEControlSignal extends ControlSignal

object DCEControlSignal {
  val all = Set[DCEControlSignal](CTS, DSR, RI, CD)
}

case object DTR extends DTEControlSignal
case object RTS extends DTEControlSignal

trait DTEControlSignal extends ControlSignal

object DTEControlSignal {
  val all = Set[DTEControlSignal](DTR, RTS)
}

sealed trait ControlSignal

object ControlSignal {
  /**
   * Holds all six signals.
   */
  val all = DTEControlSignal.all ++ DCEControlSignal.all
}
