/*
 * Supplies default cell-culture temperature settings at 30.0 and passes that setpoint to Generic's
 * PID.
 */
package com.valsavel.bpc.fbs.puzzlepieces.defaults.temperature

import com.valsavel.bpc.fbs.instance.Temperature

object CellCulture extends Generic {

    def Settings = {
        val SP = 30.0

        Temperature.Settings(
            sp = SP,
            pid = pid(SP)
        )
    }
}
