/*
 * Holds a condenser as an immutable leaf record of a readiness value, a command, a state and a
 * numeric output.
 */
package com.valsavel.bpc.hal.components.mainboard.partition.tctm

import com.renvaro.controller.common.informationmodel.imaccess.{InitialVariableValue, LeafComponent}
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, OperationalReadiness, State}
import com.renvaro.controller.common.informationmodel.variables.VariableValue

case class Condenser(operationalReadiness: VariableValue[OperationalReadiness.Symbol],
                     condenserCmd: VariableValue[Cmd.Symbol],
                     condenserState: VariableValue[State.Symbol],
                     out: VariableValue[Double]
                    ) extends LeafComponent

object Condenser {
  /**
   * Starting state: readiness Good, command Nothing, state Off and output 0.0, each wrapped as an
   * initial variable value.
   */
  def initial = Condenser(
    operationalReadiness = InitialVariableValue(OperationalReadiness.Good),
    condenserCmd = InitialVariableValue(Cmd.Nothing),
    condenserState = InitialVariableValue(State.Off),
    out = InitialVariableValue(0.0)
  )
}
