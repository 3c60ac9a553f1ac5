/*
 * Models the main board as a component that holds a readiness value, a device manager and a left
 * and right partition, and provides a starting instance of it.
 */
package com.valsavel.bpc.hal.components

import com.renvaro.controller.common.informationmodel.imaccess.{Component, InitialVariableValue}
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.valsavel.bpc.hal.components.mainboard.{DeviceManager, MainBoardPartition}

case class MainBoard(val operationalReadiness: VariableValue[OperationalReadiness.Symbol],
                     deviceManager: DeviceManager,
                     left: MainBoardPartition,
                     right: MainBoardPartition) extends Component {

  /**
   * The child parts are listed as manager, left, right; the readiness value is not one of them.
   */
  val components = Seq(deviceManager, left, right)
}

object MainBoard {
  /**
   * Readiness starts as Good, and both partitions start from the same partition initial value.
   */
  val initial = MainBoard(InitialVariableValue(OperationalReadiness.Good), DeviceManager.initial, MainBoardPartition.initial, MainBoardPartition.initial)
}
