/*
 * Models the CPU board as a component that holds an operational-readiness value and two
 * system-on-module children, with a default whose readiness starts at Good.
 */
package com.valsavel.bpc.hal.components

import com.renvaro.controller.common.informationmodel.imaccess.{Component, InitialVariableValue}
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.valsavel.bpc.hal.components.cpu.{InstrumentControllerSom, UiControllerSom}

case class CpuBoard(operationalReadiness: VariableValue[OperationalReadiness.Symbol], iCSom: InstrumentControllerSom, uiCSom: UiControllerSom) extends Component {
  /**
   * Exposes only the two modules as child components; operationalReadiness is not in this list.
   */
  override val components: Seq[Component] = Seq(iCSom, uiCSom)
}

/**
  * Default implementations
  */
object CpuBoard {
  /**
   * A val, so every caller, including ComponentsTree.initial, shares one default instance.
   */
  val initial: CpuBoard = new CpuBoard(
    InitialVariableValue(OperationalReadiness.Good)(OperationalReadiness.ValueType),
    InstrumentControllerSom.initial, UiControllerSom.initial)
}
