/*
 * Models the sensor board as a component that bundles a readiness value with seven sensor and
 * interface parts. Its factory builds the starting board from each part's own initial value and
 * requires an implicit Logger in scope.
 */
package com.valsavel.bpc.hal.components

import com.renvaro.controller.common.informationmodel.imaccess.{Component, InitialVariableValue}
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.logging.Logger
import com.valsavel.bpc.hal.components.sns._
import com.valsavel.bpc.sensor.api.data.{DOSensor, PHSensor}

case class SensorBoard(operationalReadiness: VariableValue[OperationalReadiness.Symbol],
                        phSensor: PHSensor,
                        doSensor: DOSensor,
                        disconnected: UniversalSensor,
                        levelSensors: LevelSensors,
                        egc: ExhaustGasCondenser,
                        ei: ExternalInterface,
                        od: OpticalDensity) extends Component {

  /**
   * The parts follow constructor order, and operationalReadiness is not among them.
   */
  val components = Seq(phSensor, doSensor, disconnected,  levelSensors, egc, ei, od)
}

object SensorBoard {
  def initial(implicit logger: Logger) =
    SensorBoard(
      InitialVariableValue(OperationalReadiness.Good),
      PHSensor.initial,
      DOSensor.initial,
      UniversalSensor.initial(Seq()),
      LevelSensors.initial(
        lvl1 = LevelSensors.LevelSensor.initial,
        lvl2 = LevelSensors.LevelSensor.initial
     ),
      ExhaustGasCondenser.initial,
      ExternalInterface.initial,
      OpticalDensity.initial)
}
