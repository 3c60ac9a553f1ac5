/*
 * Declares read-only views of calibration data: one gives the time of the last calibration, and
 * the other gives a calibration command and a calibration state as symbol values.
 */
package com.valsavel.bpc.hal

import com.renvaro.controller.common.informationmodel.variables.VariableValue
import org.joda.time.DateTime
import com.renvaro.controller.common.informationmodel.symbollists.Cal.{Cmd, State}

trait LastCalibration {
  def timestamp: VariableValue[DateTime]
}

trait Calibration {
  def calCmd: VariableValue[Cmd.Symbol]
  def calState: VariableValue[State.Symbol]
}
