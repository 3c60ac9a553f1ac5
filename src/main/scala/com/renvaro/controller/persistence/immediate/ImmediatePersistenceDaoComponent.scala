package com.renvaro.controller.persistence.immediate

import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.VariableValue

/**
  * Responsible for loading and saving of immediately persisted variables. Concrete instances may be
  * responsible for parameter types, environment parameters or both.
  */
trait ImmediatePersistenceDaoComponent {
  def immediatePersistenceDao: ImmediatePersistenceDao

  /**
   * Both methods use path/value pairs, so a loaded sequence has the same shape as one passed for
   * saving.
   */
  trait ImmediatePersistenceDao {
    def savePersistentVariables(vars: Seq[(Path, VariableValue[_])]): Unit

    def loadPersistentVariables: Seq[(Path, VariableValue[_])]
  }

}
