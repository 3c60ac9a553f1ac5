/*
 * Builds default cell-culture pH settings by combining a PID controller with a cascade limited to
 * Generic's output range of -100 to 100. The PID keeps a deadband of -0.1 to 0.1 around its
 * setpoint of 7.0, with autoreset on. The outer setpoint comes from Generic's SP.
 */
package com.valsavel.bpc.fbs.puzzlepieces.defaults.ph

import com.valsavel.bpc.fbs.instance.Cascade.Point
import com.valsavel.bpc.fbs.instance.{Cascade2, PHCellculture, PID}

object CellCulture extends Generic {

    def Settings = {

        val pid = PID.Settings(
            sp = 7.0,
            kp = 200.0,
            ki = 0.2,
            kd = 0.0,
            deadbandEnabled = true,
            negativeDeadbandWidth = -0.1,
            positiveDeadbandWidth = 0.1,
            autoresetEnabled = true
        )

        // The first point list spans -100 to 0.001 and the second spans 0 to 100.
        val cascade = Cascade2.Settings[Double](
            minControlOut,
            maxControlOut,
            Seq(Point(-100, 20), Point(0.001, 5)),
            Seq(Point(0, 0), Point(100, 40)),
            extrapolateToBoundaryValues = false
        )

        PHCellculture.Settings(
            sp = SP,
            pid = pid,
            cascade = cascade
        )

    }

}
