/*
 * Builds default microbial pH settings by combining a PID controller with a cascade limited to
 * Generic's output range of -100 to 100. Unlike the cell-culture defaults, this PID has no
 * deadband and no autoreset, and its gains are larger.
 */
package com.valsavel.bpc.fbs.puzzlepieces.defaults.ph

import com.valsavel.bpc.fbs.instance.Cascade.Point
import com.valsavel.bpc.fbs.instance.{Cascade2, PHMicrobial, PID}

object Microbial extends Generic {

    def Settings = {
        val pid = PID.Settings(
            sp = 7.0,
            kp = 375,
            ki = 7.5,
            kd = 0,
            deadbandEnabled = false,
            negativeDeadbandWidth = 0,
            positiveDeadbandWidth = 0,
            autoresetEnabled = false
        )

        // Both point lists meet at Point(0, 0), and each ends at a magnitude of 40.
        val cascade = Cascade2.Settings[Double](
            minControlOut,
            maxControlOut,
            Seq(Point(-100, 40), Point(0, 0)),
            Seq(Point(0, 0), Point(100, 40)),
            extrapolateToBoundaryValues = false
        )

        PHMicrobial.Settings(
            sp = SP,
            pid = pid,
            cascade = cascade
        )
    }

}
