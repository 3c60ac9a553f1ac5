/*
 * Defines three power-state symbols named common.State, plus combine, which merges two states into
 * one result by fixed priority rather than by order of arguments.
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object State extends SymbolList {

  override val uniqueName: String = "common.State"

  val Off   = Symbol("Off",   "Powered off")
  val On    = Symbol("On",    "Powered on")
  val Error = Symbol("Error", "Powered on but dysfunctional")

  // Error wins over Off, Off wins over On
  def combine(former: Symbol, latter: Symbol): Symbol = (former, latter) match {
    // Case order carries the priority: combine(Off, Error) misses the first case but matches the
    // second, giving Error before any Off case is tried.
    case (Error, _)           => Error
    case (_    , Error)       => Error
    case (Off  , _)           => Off
    case (_    , Off)         => Off
    case (On   , On)          => On
    case _                    => ???
  }
}
