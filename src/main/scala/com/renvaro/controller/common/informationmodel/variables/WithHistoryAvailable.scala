package com.renvaro.controller.common.informationmodel.variables

import com.renvaro.controller.common.informationmodel.symbollists

sealed trait WithHistoryAvailable extends HistoryKind[Nothing] {
  def symbol = symbollists.HistoryKind.HistoryAvailable
  /**
   * The cast always holds since HistoryKind is covariant; the context bound limits T to
   * SimpleValueType.
   */
  def apply[T : SimpleValueType] = WithHistoryAvailable.asInstanceOf[HistoryKind[T]]
}
case object WithHistoryAvailable extends WithHistoryAvailable
