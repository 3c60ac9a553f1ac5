/*
 * Models a leaf component holding an operational-readiness value and a nested group with a
 * serial-number string, plus a factory giving its starting state.
 */
package com.valsavel.bpc.hal.components.cpu.som

import com.renvaro.controller.common.informationmodel.imaccess.LeafComponent
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.common.informationmodel.imaccess.InitialVariableValue

object PCBA {

  case class General(serialNumber:VariableValue[String])

  /**
   * Each call builds a fresh instance with readiness Good and an empty serial number.
   */
  def initial: PCBA = PCBA(
    operationalReadiness = InitialVariableValue(OperationalReadiness.Good),
    general = General(serialNumber = InitialVariableValue(""))
  )
}

case class PCBA(operationalReadiness:VariableValue[OperationalReadiness.Symbol],
                general: PCBA.General
               ) extends LeafComponent
