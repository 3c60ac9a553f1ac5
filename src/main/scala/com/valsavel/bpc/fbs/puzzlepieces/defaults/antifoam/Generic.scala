/*
 * Shared antifoam default values; being final and protected[this], inheriting objects can read
 * them but not override them.
 */
package com.valsavel.bpc.fbs.puzzlepieces.defaults.antifoam

trait Generic {
  final protected[this] val fsp = 43.2
  final protected[this] val vsp = 0.2
  final protected[this] val refractoryPeriod: Double = 1.0
  final protected[this] val delay: Double = 1.0
  final protected[this] val threshold = 35.0
}
