/*
 * Builds cell-culture dissolved-oxygen defaults: the shared setpoint, a PID block with deadband
 * and autoreset disabled, and a two-curve cascade bounded by the Generic output limits 0.0 to
 * 100.0.
 */
package com.valsavel.bpc.fbs.puzzlepieces.defaults.dissolvedoxygen

import com.valsavel.bpc.fbs.instance.Cascade.Point
import com.valsavel.bpc.fbs.instance.{Cascade2, DOCellCulture, PID}

object CellCulture extends Generic {
  def Settings: DOCellCulture.Settings = DOCellCulture.Settings(
    SP,
    PID.Settings(
      30,
      0.2,
      0.001,
      0.0,
      deadbandEnabled = false,
      0,
      0,
      autoresetEnabled = false
    ),
    Cascade2.Settings(
      this.minControlOut,
      this.maxControlOut,
      Seq(Point(0, 21), Point(50, 80)),
      Seq(Point(0, 3), Point(100, 12)),
      true
    )
  )
}
