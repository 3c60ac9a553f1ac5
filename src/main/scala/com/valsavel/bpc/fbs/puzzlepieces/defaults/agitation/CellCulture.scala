/*
 * Supplies default cell-culture agitation settings with setpoint 0.0 and motor type Unknown,
 * rebuilt on each call.
 */
package com.valsavel.bpc.fbs.puzzlepieces.defaults.agitation

import com.valsavel.bpc.fbs.instance.Agitation
import com.valsavel.bpc.symbollists.MotorType.Unknown

object CellCulture  {
  def Settings: Agitation.Settings = Agitation.Settings(
    sp = 0.0,
    selectedMotorType = Unknown
  )
}
