/*
 * Declares the four per-outcome weights used by a communication quality calculation.
 */
package com.renvaro.controller.common.synchronization.bus

trait CommunicationQualityCalculationWeights {
  def successWeight: Double
  def timeoutWeight: Double
  def responseErrorWeight: Double
  def crcErrorWeight: Double
}
