/*
 * Builds PID settings for the given setpoint with all three gains at zero and with deadband and
 * autoreset switched off.
 */
package com.valsavel.bpc.fbs.puzzlepieces.defaults.temperature

import com.valsavel.bpc.fbs.instance.PID

trait Generic {

    final protected[this] def pid(sp: Double) = PID.Settings(
        sp = sp,
        kp = 0.0,
        ki = 0.0,
        kd = 0.0,
        deadbandEnabled = false,
        negativeDeadbandWidth = 0.0,
        positiveDeadbandWidth = 0.0,
        autoresetEnabled = false
    )

}
