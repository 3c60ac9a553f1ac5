package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
 * Symbol list keyed "common.EventVisibility" that says who may see an event: service engineers and
 * auditors only, or everyone.
 */
object EventVisibility extends SymbolList {
  override val uniqueName: String = "common.EventVisibility"

  val Service = Symbol("Service", "Event is just visible for service engineers and auditors")
  val General = Symbol("General", "Event is visible for everyone")
}
