/*
 * Models a leaf component whose only state is an operational-readiness value, with a factory that
 * starts it at Good.
 */
package com.valsavel.bpc.hal.components.cpu.som

import com.renvaro.controller.common.informationmodel.imaccess.LeafComponent
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.common.informationmodel.imaccess.InitialVariableValue

object PSoC {

  /**
   * Unlike the sibling components, it has no nested general group, so the factory sets readiness
   * alone.
   */
  def initial: PSoC = PSoC(
    operationalReadiness = InitialVariableValue(OperationalReadiness.Good)
  )
}

case class PSoC(operationalReadiness:VariableValue[OperationalReadiness.Symbol]
               ) extends LeafComponent
