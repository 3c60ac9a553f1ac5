/*
 * A history kind with the None symbol, so hasHistory is false;
 * VariableMetadata.Defaults.HistoryKind returns it.
 */
package com.renvaro.controller.common.informationmodel.variables

import com.renvaro.controller.common.informationmodel.symbollists

case object WithoutHistory extends HistoryKind[Nothing] {
  def symbol = symbollists.HistoryKind.None
}
