/*
 * Models a bay as a Component holding a readiness value and a sequence of MultiPump groups, with a
 * factory for the starting state.
 */
package com.valsavel.bpc.hal.components.mainboard.partition

import com.renvaro.controller.common.informationmodel.imaccess.{Component, InitialVariableValue}
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.valsavel.bpc.hal.components.mainboard.partition.bay.pump.{MultiPump, OneLargePump, TwoSmallPumps}

object Bay {

  /**
   * Starts at readiness Good with three pump groups, one large-pump group then two small-pump
   * groups.
   */
  def initial = Bay(
    InitialVariableValue(OperationalReadiness.Good),
    Seq(OneLargePump.initial, TwoSmallPumps.initial, TwoSmallPumps.initial)
  )

  trait Drawer extends Component

}

/**
 * Any MultiPump fits here, so large-pump and small-pump groups share one sequence.
 */
case class Bay(
                operationalReadiness: VariableValue[OperationalReadiness.Symbol],
                components: Seq[MultiPump]
              ) extends Component
