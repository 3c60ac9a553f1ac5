package com.renvaro.controller.common.informationmodel.imaccess.common.data

import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.Cmd
import com.renvaro.controller.common.informationmodel.symbollists.State
import com.renvaro.controller.common.informationmodel.variables.VariableValue

/**
 * Encapsulation of the state, command and mode representation of a controllable entity.
 *
 * @param state State variable.
 * @param cmd Command variable.
 * @param mode Mode variable.
 */
case class MultiModalControlFunction(
  state: VariableValue[State.Symbol],
  cmd: VariableValue[Cmd.Symbol],
  mode: VariableValue[Path])
