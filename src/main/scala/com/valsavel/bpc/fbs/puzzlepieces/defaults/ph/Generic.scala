/*
 * Holds the pH output limits, -100 and 100, and the setpoint 7.0.
 */
package com.valsavel.bpc.fbs.puzzlepieces.defaults.ph

trait Generic {

    final protected[this] val minControlOut: Double = -100.0
    final protected[this] val maxControlOut: Double = 100.0
    final protected[this] val SP = 7.0
}
