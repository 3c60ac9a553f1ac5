/*
 * Resolves UserInterfaceElement / CleanModeStateElement against the system realm that the mixing
 * class supplies.
 */
package com.renvaro.controller.common.informationmodel.structure

import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.realm.SystemRealm

trait CleanModeStatePathSupport {
  def systemRealm: SystemRealm

  /**
   * Being lazy, systemRealm is read only on first access, not during trait initialization.
   */
  lazy val CleanModePath: Path = systemRealm.resolvePath(BaseElements.UserInterfaceElement / BaseElements.CleanModeStateElement)
}
