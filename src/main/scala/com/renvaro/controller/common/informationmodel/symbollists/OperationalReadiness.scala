package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
 * The [[OperationalReadiness]] is a generic indicator to sum up the readiness state of a component.
 * For example, the combined information about the MotorTemperature, the MotorCurrent and the ControllerState
 * can be combined into a single [[OperationalReadiness]] state for the motor component.
 */
object OperationalReadiness extends SymbolList("The current operational readiness of a component or device."){
  /** The SymbolList's unique name.*/
  override val uniqueName: String = "common.OperationalReadiness"

  /**
   * aggregate keeps whichever symbol has the larger value and returns right when the values are
   * equal. Its worst-case rule therefore depends on the values growing from Good through Marginal
   * to Bad.
   */
  val DontCare     = Symbol(name = "DontCare", description = "The operational readiness should not be determined.")
  /**
   * DontCare has no special case in aggregate and is compared by value like the others.
   */
  val Good         = Symbol(name = "Good",     description = "The operational readiness is good (clear).")
  val Marginal     = Symbol(name = "Marginal", description = "The operational readiness is marginal.")
  val Bad          = Symbol(name = "Bad",      description = "The operational readiness is bad (unclear).")

  /**
   * This method will aggregate two given [[OperationalReadiness]] into one. This is done by going
   * for the worst case severity, i. e. Good + Marginal will become Marginal, Good + Bad will become Bad, ...
   * @param left The first [[OperationalReadiness]] instance.
   * @param right The second [[OperationalReadiness]] instance.
   * @return The combined [[OperationalReadiness]] instance with the higher severity.
   */
  def aggregate(left: Symbol, right: Symbol): Symbol = if (left.value > right.value) left else right
}
