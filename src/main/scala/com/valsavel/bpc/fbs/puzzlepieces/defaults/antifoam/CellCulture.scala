/*
 * Builds cell-culture antifoam settings entirely from the Generic constants, passed positionally
 * in declaration order.
 */
package com.valsavel.bpc.fbs.puzzlepieces.defaults.antifoam

import com.valsavel.bpc.fbs.instance.Antifoam

object CellCulture extends Generic {

  def Settings: Antifoam.Settings = Antifoam.Settings(
    fsp,
    vsp,
    refractoryPeriod,
    delay,
    threshold)
}
