/*
 * Holds the feed setpoint 0.0 that both feed default objects use.
 */
package com.valsavel.bpc.fbs.puzzlepieces.defaults.feed

trait Generic {

    final protected[this] val SP = 0.0

}
