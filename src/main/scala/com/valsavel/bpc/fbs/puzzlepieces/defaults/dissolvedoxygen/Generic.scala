/*
 * Shared dissolved-oxygen defaults: control output limits 0.0 to 100.0 and setpoint 30.0.
 */
package com.valsavel.bpc.fbs.puzzlepieces.defaults.dissolvedoxygen

trait Generic {
  final protected[this] val minControlOut: Double = 0.0
  final protected[this] val maxControlOut: Double = 100.0

  final protected[this] val SP = 30.0
}
