/*
 * Holds shared default Double ranges for readings, setpoints and percentages; every range starts
 * at zero except the two temperature ranges.
 */
package com.valsavel.bpc.hardware.constants

import com.renvaro.controller.utils.constraint.DefaultValueRange

object RangeConstant {
  val DORange                    = new DefaultValueRange[Double](0.0, 500.0)
  val AgitationSpeed             = new DefaultValueRange[Double](0.0, 3000.0)
  val AgitationTorque            = new DefaultValueRange[Double](0.0, 3000.0)
  val DefaultMfcChannelRange     = new DefaultValueRange[Double](0.0, 1200.0)
  /**
   * Only the measured temperature range also accepts NaN through withNaN; the setpoint range on
   * the next line does not.
   */
  val DefaultTemperaturePVRange  = new DefaultValueRange[Double](-100.0, 200.0).withNaN
  val DefaultTemperatureSPRange  = new DefaultValueRange[Double](-20.0, 115.0)

  val PHRange                    = new DefaultValueRange[Double](0.0, 14.0)

  val PercentageRange            = new DefaultValueRange[Double](0.0, 100.0)
}
