/*
 * Describes a pump drawer as an immutable record made of a general section, an
 * operational-readiness value and a list of pump data, with factories that build its starting
 * state for one or two pumps.
 */
package com.valsavel.bpc.hal.components.mainboard.partition.bay.pump

import com.renvaro.controller.common.informationmodel.imaccess.InitialVariableValue
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.valsavel.bpc.hal.components.mainboard.partition.Bay.Drawer
import com.valsavel.bpc.pump.api.data.PumpData

case class MultiPump(general: MultiPump.General,
                     operationalReadiness: VariableValue[OperationalReadiness.Symbol],
                     components: Seq[PumpData]
                    ) extends Drawer

object MultiPump {
  val Name = "MultiPump"

  /**
   * Passes the given pumps through unchanged, so an empty sequence yields a drawer with no pump
   * components.
   */
  def initial(pumps: Seq[PumpData]) = MultiPump(
    general = General(serialnumber = InitialVariableValue("")),
    operationalReadiness = InitialVariableValue(OperationalReadiness.Good),
    components = pumps
  )

  case class General(serialnumber: VariableValue[String])
}

object OneLargePump {
  def initial = MultiPump.initial(Seq(PumpData.initial))
}

object TwoSmallPumps {
  def initial = MultiPump.initial(Seq(PumpData.initial, PumpData.initial))
}
