/*
 * Computes the minimum temperature assumed for MSP by adding a caller-given offset to a fixed
 * estimate, which is chosen by the reference symbol.
 */
package com.valsavel.bpc.vvs.api

import com.valsavel.bpc.symbollists.MinimumTemperatureReference

case class MinimumTemperatureCalculation(offset: Double, reference: MinimumTemperatureReference.Symbol) {
  /**
   * Coolant starts from 5.0 and Ambient from 20.0; for example, an offset of -2.0 with Coolant
   * gives 3.0.
   */
  val minimumTemperatureAssumedForMSP: Double = reference match {
    case MinimumTemperatureReference.Coolant => MinimumTemperatureCalculation.MSPMinCoolantTemperatureEstimation + offset
    case MinimumTemperatureReference.Ambient => MinimumTemperatureCalculation.MSPAmbientTemperatureEstimation + offset
  }
}

object MinimumTemperatureCalculation {
  // Estimated reference temperatures to which the offset is added
  private val MSPMinCoolantTemperatureEstimation: Double = 5.0
  private val MSPAmbientTemperatureEstimation: Double = 20.0
}
