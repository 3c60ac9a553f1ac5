/*
 * Models a main-board partition as a composite component holding its own operational-readiness
 * variable and four child components, plus a factory that builds it with readiness Good and every
 * child at its initial value.
 */
package com.valsavel.bpc.hal.components.mainboard

import com.renvaro.controller.common.informationmodel.imaccess.{InitialVariableValue, _}
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables._
import com.valsavel.bpc.hal.components.mainboard.partition._

case class MainBoardPartition(
                               operationalReadiness: VariableValue[OperationalReadiness.Symbol],
                               bay: Bay,
                               tm: TemperatureMeasurement,
                               tc: TemperatureControl,
                               sc: StirrerControl
                             ) extends Component {
  /**
   * Children are kept in a fixed order, and the readiness variable is not among them.
   */
  val components: Seq[Component] = Seq(bay, tm, tc, sc)

}

object MainBoardPartition {
  /**
   * A def, so each call builds a new partition.
   */
  def initial = new MainBoardPartition(
    InitialVariableValue(OperationalReadiness.Good)(OperationalReadiness.ValueType),
    Bay.initial,
    TemperatureMeasurement.initial,
    TemperatureControl.initial,
    StirrerControl.initial
  )
}
