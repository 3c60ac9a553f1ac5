/*
 * Supplies default EGC settings, taking the setpoint from Generic's shared electrical value.
 */
package com.valsavel.bpc.fbs.puzzlepieces.defaults.egc

import com.valsavel.bpc.fbs.instance.EGC

object CellCulture extends Generic {

    def Settings = EGC.Settings(
        sp = spElectrical
    )

}
