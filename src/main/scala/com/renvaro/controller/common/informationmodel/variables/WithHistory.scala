package com.renvaro.controller.common.informationmodel.variables

case object WithHistory extends WithHistoryAvailable {
  /**
   * Overridden because the inherited apply returns the WithHistoryAvailable object rather than
   * this one.
   */
  override def apply[T : SimpleValueType] = this.asInstanceOf[HistoryKind[T]]
}
