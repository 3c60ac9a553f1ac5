/*
 * Both history kinds here use the HistoryAvailable symbol, so hasHistory is true for each; apply
 * casts the Nothing-typed object to HistoryKind[T].
 */
package com.renvaro.controller.common.informationmodel.variables

import com.renvaro.controller.common.informationmodel.symbollists

sealed trait WithHistoryAvailable extends HistoryKind[Nothing] {
  def symbol = symbollists.HistoryKind.HistoryAvailable
  def apply[T : SimpleValueType] = WithHistoryAvailable.asInstanceOf[HistoryKind[T]]
}
case object WithHistoryAvailable extends WithHistoryAvailable

case object WithHistory extends WithHistoryAvailable {
  /**
   * Returns this object rather than WithHistoryAvailable, which the inherited apply returns.
   */
  override def apply[T : SimpleValueType] = this.asInstanceOf[HistoryKind[T]]
}
