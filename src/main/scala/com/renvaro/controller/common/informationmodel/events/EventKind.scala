/*
 * Symbol list of event kinds, registered under a unique name: single events, condensed multiples,
 * and a condition becoming active or idle.
 */
package com.renvaro.controller.common.informationmodel.events

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object EventKind extends SymbolList {
  override val uniqueName = "common.events.EventKind"

  val Single = Symbol("single", "One single event")
  val Multiple = Symbol("multiple", "Condensation of multiple events")
  val Coming = Symbol("coming", "A condition has become active")
  val Going = Symbol("going", "A condition has become idle")
}
