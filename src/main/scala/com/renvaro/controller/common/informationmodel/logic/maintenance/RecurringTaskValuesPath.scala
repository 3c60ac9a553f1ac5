/*
 * Builds the canonical paths of a recurring maintenance task's enabled flag, last result and
 * qualification flag below basePath, using the inherited resolvePath, and adds them to the
 * inherited path sets.
 */
package com.renvaro.controller.common.informationmodel.logic.maintenance

import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.constants.device.MaintenanceQualificationElements
import com.renvaro.controller.common.informationmodel.structure._

/**
  * Paths of the values of a recurring maintenance task below the given base path.
  */
class RecurringTaskValuesPath(val basePath: Path) extends MaintenanceTaskValuesPath {

  val AffectsQualificationPath: CanonicalPath = resolvePath(MaintenanceQualificationElements.AffectsQualificationElement)

  val EnabledPath: CanonicalPath = resolvePath(FunctionSubElements.EnabledElement)

  val LastResultPath: CanonicalPath = resolvePath(MaintenanceQualificationElements.LastResultElement)

  /**
   * Enabled and last-result paths join the basic set, while the qualification path goes only into
   * allPaths.
   */
  override def basicPaths = super.basicPaths ++ Seq(EnabledPath, LastResultPath)
  override def allPaths = super.allPaths :+ AffectsQualificationPath
}
