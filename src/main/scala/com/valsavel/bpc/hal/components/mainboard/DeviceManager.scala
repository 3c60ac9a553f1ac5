/*
 * Models a leaf component that holds only an operational-readiness variable, and supplies a
 * starting value in which readiness is Good.
 */
package com.valsavel.bpc.hal.components.mainboard

import com.renvaro.controller.common.informationmodel.imaccess._
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables._

case class DeviceManager(
                         operationalReadiness: VariableValue[OperationalReadiness.Symbol]
                        ) extends LeafComponent

object DeviceManager {
  /**
   * A val, so a single shared instance is built once and reused.
   */
  val initial = new DeviceManager(
    InitialVariableValue(OperationalReadiness.Good)(OperationalReadiness.ValueType))
}
