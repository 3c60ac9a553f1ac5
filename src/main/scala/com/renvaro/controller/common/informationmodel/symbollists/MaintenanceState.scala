/*
 * Declares the symbol list that reports how urgently a system needs its next service, with four
 * states from Unknown through Alarm. Its list description goes to the SymbolList constructor, and
 * CommonSymbolListNaming is mixed in rather than overriding uniqueName as the sibling lists do.
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.{CommonSymbolListNaming, SymbolList}

/**
 * The health states of a system.
 */
object MaintenanceState extends SymbolList("The current maintenance state indicating the urgency of the " +
                                           "next service appointment.") with CommonSymbolListNaming {

  /**
   * Unknown is the answer when no health can be derived, and it is kept apart from Good so that
   * missing data is never shown as healthy.
   */
  val Unknown: Symbol = Symbol("Unknown", "System maintenance state cannot be determined.")
  val Good   : Symbol = Symbol("Good", "The system is in good health.")
  val Warn   : Symbol = Symbol(name = "Warn",
                               description = "The system will require service by Acme shortly. Immediate " +
                                             "service is recommended.")
  val Alarm  : Symbol = Symbol(name = "Alarm",
                               description = "The system requires maintenance by Acme service immediately " +
                                             "to operate.")
}
