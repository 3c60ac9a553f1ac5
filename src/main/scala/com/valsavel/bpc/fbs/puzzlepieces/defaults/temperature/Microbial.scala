/*
 * Supplies default microbial temperature settings at 37.0 and reuses that setpoint for Generic's
 * PID.
 */
package com.valsavel.bpc.fbs.puzzlepieces.defaults.temperature

import com.valsavel.bpc.fbs.instance.Temperature

object Microbial extends Generic {

    def Settings = {
        val SP = 37.0
        Temperature.Settings(
            sp = SP,
            pid = pid(SP)
        )
    }

}
