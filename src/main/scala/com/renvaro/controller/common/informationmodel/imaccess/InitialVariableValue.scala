/*
 * Builds VariableValues that carry an initial value but a bad quality, marking data not yet
 * received or a source not connected.
 */
package com.renvaro.controller.common.informationmodel.imaccess

import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.symbollists.Quality.BadWaitingForInitialData
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.renvaro.controller.common.informationmodel.variables.VariableValue

object InitialVariableValue {
  /**
   * The default constructor marks the value as waiting for initial data.
   */
  def apply[T : ValueType](initialValue: T): VariableValue[T] = VariableValue(initialValue, quality = BadWaitingForInitialData)

  def notConnected[T : ValueType](initialValue: T): VariableValue[T] = VariableValue(initialValue, quality = Quality.BadNotConnected)
}
