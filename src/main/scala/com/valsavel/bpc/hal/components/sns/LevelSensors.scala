/*
 * Models a group of two level sensors, each carrying a readiness state, a raw reading, a boolean
 * value, a delay, a threshold and a hysteresis, all held as VariableValue entries. Factory methods
 * build starting instances from InitialVariableValue wrappers, and the group is assembled from two
 * sensors built beforehand. The group exposes both sensors as its child components.
 */
package com.valsavel.bpc.hal.components.sns

import com.renvaro.controller.common.informationmodel.imaccess.{LeafComponent, _}
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.time._
import org.joda.time.Duration

import scala.concurrent.duration._

object LevelSensors {
  case class LevelSensor(
                          override val operationalReadiness: VariableValue[OperationalReadiness.Symbol],
                          pvRaw: VariableValue[Double],
                          pv: VariableValue[Boolean],
                          delay: VariableValue[Duration],
                          thresh: VariableValue[Double],
                          hyst: VariableValue[Double]

                        ) extends LeafComponent
  object LevelSensor {
    /**
     * The starting sensor is Good with raw reading 0.0 and value false, a 2-second delay converted
     * to a Joda Duration, and threshold and hysteresis both 2000.0.
     */
    def initial = LevelSensor(
      InitialVariableValue(OperationalReadiness.Good),
      InitialVariableValue(0.0d),
      InitialVariableValue(false),
      InitialVariableValue(2.seconds.asJoda),
      InitialVariableValue(2000.0),
      InitialVariableValue(2000.0)
    )
  }
  /**
   * The group's own readiness starts as Good whatever readiness the two sensors passed in carry.
   */
  def initial(lvl1: LevelSensor, lvl2: LevelSensor) = LevelSensors(
    InitialVariableValue(OperationalReadiness.Good),
    lvl1, lvl2
  )
}

case class LevelSensors(
                         override val operationalReadiness: VariableValue[OperationalReadiness.Symbol],
                         lvl1: LevelSensors.LevelSensor,
                         lvl2: LevelSensors.LevelSensor

                       ) extends Component {
  /**
   * The children are listed as lvl1 first, then lvl2.
   */
  override val components: Seq[Component] = Seq(lvl1, lvl2)

}
