/*
 * Models a touch-panel leaf component with readiness, a nested lot string and a fixed item name,
 * plus a factory for its starting state.
 */
package com.valsavel.bpc.hal.components.cpu.som

import com.renvaro.controller.common.informationmodel.imaccess.LeafComponent
import com.renvaro.controller.common.informationmodel.symbollists.{OperationalReadiness, Quality}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.common.informationmodel.imaccess.InitialVariableValue

object TouchPanel {
  case class General(touchPanelLot:VariableValue[String])

  def initial: TouchPanel = TouchPanel(
    operationalReadiness = InitialVariableValue(OperationalReadiness.Good),
    general = General(touchPanelLot = InitialVariableValue(""))
  )
}

case class TouchPanel(operationalReadiness:VariableValue[OperationalReadiness.Symbol],
                      general: TouchPanel.General
               ) extends LeafComponent {

  /**
   * Declared in the body, not the constructor, so it stays fixed and copy and equality ignore it;
   * its quality is Good and its value type is string.
   */
  val itemName = VariableValue("Touch", quality = Quality.Good)(valueType = ValueType.StringValueType)
}
