/*
 * Supplies default EGC settings with the same electrical setpoint as CellCulture.
 */
package com.valsavel.bpc.fbs.puzzlepieces.defaults.egc

import com.valsavel.bpc.fbs.instance.EGC

object Microbial extends Generic {

    def Settings = EGC.Settings(
        sp = spElectrical
    )

}
