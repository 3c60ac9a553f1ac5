package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
 * Symbol list that tells a client whether a variable has history, whether keeping one is
 * suggested, or neither.
 */
object HistoryKind extends SymbolList {
  override val uniqueName: String = "common.HistoryKind"

  /**
   * Inside this object, None means this symbol and not scala.None. Its symbol name is the
   * lowercase "none".
   */
  val None = Symbol("none", "No history is maintained.")
  val HistoryAvailable = Symbol("historyAvailable", "History data is available via the EAI History service.")
  val HistorySuggested = Symbol("historySuggested", "Suggestion to the client to store a history of this variable from data acquired via the EAI Item Service.")
}
