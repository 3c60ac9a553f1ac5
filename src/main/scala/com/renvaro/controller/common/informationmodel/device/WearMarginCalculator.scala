package com.renvaro.controller.common.informationmodel.device

import org.joda.time.Duration

trait WearMarginCalculator[T] {
  /**
    * Calculates the wear margin based on the operation time or cycles relative to the obsolescence threshold.
    * @param obsolescence   Value at which obsolescence is to be assumed.
    * @param operationTimeMeasure Operation Time which the device worked for.
    * @return The relative wear margin in percent.
    */
  def calculate(obsolescence: T, operationTimeMeasure: T): Double
}

object WearMarginCalculator {
  implicit object OperationTimeWearMarginFormula extends WearMarginCalculator[Duration] {
    override def calculate(obsolescence: Duration, operationTime: Duration): Double = {
      // Remaining margin in percent: limit 1000 ms and 250 ms used gives 75.0; use past the limit
      // goes negative.
      100.0 - (100.0 / obsolescence.getMillis) * operationTime.getMillis
    }
  }

  implicit object OperationCyclesWearMarginFormula extends WearMarginCalculator[Int] {
    override def calculate(obsolescence: Int, cycles: Int): Double = {
      // A zero obsolescence gives a non-finite result instead of throwing.
      100.0 - (100.0 / obsolescence) * cycles
    }
  }
}
