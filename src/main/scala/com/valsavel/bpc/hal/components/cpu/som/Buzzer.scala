/*
 * Models a buzzer as a leaf component that carries an operational readiness value and an internal
 * pair of command and state, and the companion object supplies its starting instance.
 */
package com.valsavel.bpc.hal.components.cpu.som

import com.renvaro.controller.common.informationmodel.imaccess.{InitialVariableValue, LeafComponent}
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, OperationalReadiness, State}
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.valsavel.bpc.hal.components.cpu.som.Buzzer.Internal

case class Buzzer(
    override val operationalReadiness: VariableValue[OperationalReadiness.Symbol],
    internal: Internal
) extends LeafComponent

object Buzzer {

  /**
   * Builds the start-up values: readiness Good, command Nothing and buzzer state Off, and returns
   * a new Buzzer on each call.
   */
  def initial: Buzzer = {
    val operationalReadiness = InitialVariableValue[OperationalReadiness.Symbol](OperationalReadiness.Good)
    //internal
    val cmd = InitialVariableValue[Cmd.Symbol](Cmd.Nothing)
    val state = VariableValue[State.Symbol](State.Off)
    Buzzer(operationalReadiness, Internal(cmd, state))
  }

  /**
   * Keeps the command and the current buzzer state together, apart from the readiness value.
   */
  case class Internal(
      cmd: VariableValue[Cmd.Symbol],
      state: VariableValue[State.Symbol]
  )
}
