/*
 * A history kind with the HistorySuggested symbol, so hasHistory is false; apply casts it to
 * HistoryKind[T].
 */
package com.renvaro.controller.common.informationmodel.variables

import com.renvaro.controller.common.informationmodel.symbollists

case object WithHistorySuggested extends HistoryKind[Nothing] {
  def symbol = symbollists.HistoryKind.HistorySuggested
  def apply[T : SimpleValueType] = this.asInstanceOf[HistoryKind[T]]
}
