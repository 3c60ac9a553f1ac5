/*
 * Builds microbial dissolved-oxygen defaults, which differ from the cell-culture ones by adding an
 * Unknown motor type, using other PID values, and using a three-curve cascade. The setpoint and
 * output limits still come from Generic.
 */
package com.valsavel.bpc.fbs.puzzlepieces.defaults.dissolvedoxygen

import com.valsavel.bpc.fbs.instance.Cascade.Point
import com.valsavel.bpc.fbs.instance.{Cascade3, DOMicrobial, PID}
import com.valsavel.bpc.symbollists.MotorType

object Microbial extends Generic {
  def Settings: DOMicrobial.Settings = DOMicrobial.Settings(
    SP,
    MotorType.Unknown,
    PID.Settings(
      30,
      0.4,
      0.005,
      0.0,
      deadbandEnabled = false,
      -0.1,
      0.1,
      autoresetEnabled = false
    ),
    Cascade3.Settings(
      this.minControlOut,
      this.maxControlOut,
      Seq(Point(0, 600), Point(40, 1600)),
      Seq(Point(0, 21), Point(100, 100)),
      Seq(Point(0, 30), Point(60, 60))
    )
  )
}
