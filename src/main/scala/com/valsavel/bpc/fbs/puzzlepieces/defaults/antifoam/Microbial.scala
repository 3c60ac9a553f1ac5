/*
 * Builds microbial antifoam settings from the same Generic constants, so they equal the
 * cell-culture defaults.
 */
package com.valsavel.bpc.fbs.puzzlepieces.defaults.antifoam

import com.valsavel.bpc.fbs.instance.Antifoam

object Microbial extends Generic {
  def Settings: Antifoam.Settings = Antifoam.Settings(
    fsp,
    vsp,
    refractoryPeriod,
    delay,
    threshold
  )
}
