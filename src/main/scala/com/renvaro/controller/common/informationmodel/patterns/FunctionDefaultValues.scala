/*
 * Implementers supply per-Path defaults: calibration offset/slope pairs, plain offsets, and an
 * ordered sequence of function paths.
 */
package com.renvaro.controller.common.informationmodel.patterns

import com.renvaro.controller.common.informationmodel.structure.Path

class CalibrationDefaultValue(val offset: Double, val slope: Double)

trait FunctionDefaultValues {
  def calibrationDefaultValues: Map[Path, CalibrationDefaultValue]
  def offsetDefaultValues: Map[Path, Double]
  def functionsOrder: Seq[Path]
}
