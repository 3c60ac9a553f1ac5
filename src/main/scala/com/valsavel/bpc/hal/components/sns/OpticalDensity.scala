/*
 * Describes an optical density component that holds only an operational readiness state, with a
 * factory giving a starting instance.
 */
package com.valsavel.bpc.hal.components.sns

import com.renvaro.controller.common.informationmodel.imaccess.{LeafComponent, _}
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables._

object OpticalDensity {
  /**
   * The starting instance is wrapped as Good, and the component has no other variables to set.
   */
  def initial = OpticalDensity(InitialVariableValue(OperationalReadiness.Good))
}

case class OpticalDensity(
                           override val operationalReadiness: VariableValue[OperationalReadiness.Symbol]
                         ) extends LeafComponent
