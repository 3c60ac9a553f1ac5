package com.renvaro.controller.utils.progress

/**
 * Util methods to encapsulate repeating calculating functions
 */
object Progress {

  private def calculateProgress(processedUnits: Long, overallUnits: Long): Int = {
    // Truncates toward zero, so 1 of 3 units gives 33.
    val result = (100.0/ overallUnits * processedUnits).asInstanceOf[Int]
    result
  }
}
