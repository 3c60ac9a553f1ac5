package com.renvaro.controller.common.informationmodel.variables

import com.renvaro.controller.common.informationmodel.symbollists
import com.renvaro.controller.utils.types.ProperSerializable

/**
 * Does the variable take part in history mechanism?
 */
trait HistoryKind[+T] extends ProperSerializable {

  /**
   * @return true if the variable value is historically relevant.
   */
  final def hasHistory : Boolean = (symbol == symbollists.HistoryKind.HistoryAvailable)

  /**
   * @return the symbol representation of this [[HistoryKind]]
   */
  def symbol : symbollists.HistoryKind.Symbol

}
