package com.renvaro.controller.common.informationmodel.patterns

import com.renvaro.controller.common.informationmodel.patterns.UnitFunctionsData._
import com.renvaro.controller.common.informationmodel.structure.Path

/**
  * This class is being used to store information of the functions of a unit needed for the set functions operation.
  *
  * @param mandatoryFunctions   All functions that are mandatory for the unit.
  * @param optionalFunctions    All functions that are optional (mandatory functions must not be contained in these functions).
  * @param keyFunctionsFilter   This filter is used to determine key functions within an unit.
  * @param defaultFunctionsOrder The default order for all functions (should be a superset of the functions defined by this UnitFunctionData.)
  * @param toggleFunctionsFilter This filter is used to determine the toggle functions within an unit.
  *                                                Toggle functions can be enabled or disabled without changing their desired unit mode.
  */
case class UnitFunctionsData(mandatoryFunctions: Seq[Path],
                             optionalFunctions: Seq[Path],
                             keyFunctionsFilter: FunctionsFilter,
                             defaultFunctionsOrder: Seq[Path],
                             toggleFunctionsFilter: FunctionsFilter = { (path: Path) => false }
                            ) extends Serializable

object UnitFunctionsData {
  /**
   * Predicate that selects function paths. The default toggle filter rejects every path, so
   * without an explicit filter no function is a toggle function. Filters are stored in a
   * Serializable case class and must themselves be serializable, or serializing an instance fails.
   */
  type FunctionsFilter = (Path) => Boolean
}
