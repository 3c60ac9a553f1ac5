/*
 * Models an external interface component whose only variable is its operational readiness, with a
 * factory for its start-up value.
 */
package com.valsavel.bpc.hal.components.sns

import com.renvaro.controller.common.informationmodel.imaccess.{LeafComponent, InitialVariableValue}
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables.VariableValue

case class ExternalInterface(
                             operationalReadiness: VariableValue[OperationalReadiness.Symbol]
                              ) extends LeafComponent {

}

object ExternalInterface {
  /**
   * Builds a new instance on each call, with readiness starting at Good.
   */
  def initial = ExternalInterface(
    operationalReadiness  = InitialVariableValue(OperationalReadiness.Good)(OperationalReadiness.ValueType)
  )
}
