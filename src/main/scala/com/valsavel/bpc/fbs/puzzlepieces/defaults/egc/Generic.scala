/*
 * Holds the electrical setpoint 15.0 that both EGC default objects use.
 */
package com.valsavel.bpc.fbs.puzzlepieces.defaults.egc

trait Generic {

    final protected[this] val spElectrical = 15.0

}
