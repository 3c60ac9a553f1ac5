/*
 * Shortens the unique names of predefined symbol lists: a default name starting with the package
 * of ControllerSymbolListRegistryComponent has that package replaced by a fixed prefix, and any
 * other name passes unchanged.
 */
package com.renvaro.controller.common.informationmodel.variables

import com.renvaro.controller.common.informationmodel.symbollists.ControllerSymbolListRegistryComponent

/*
 * Interfaces implemented to provide namespace for predefined symbol lists.
 */

private[common] trait CommonSymbolListNaming { self: SymbolList =>
  override val uniqueName: String = defaultUniqueName match {
    
    case name if name startsWith CommonSymbolListNaming.commonSymbollistsPackage =>
      // The separator after the package is kept, so with package "p" the name "p.Levels" becomes
      // "common.Levels".
      val suffix = name substring CommonSymbolListNaming.commonSymbollistsPackage.length
      CommonSymbolListNaming.Prefix + suffix
    case name =>
      name
  }
}

private object CommonSymbolListNaming {
  private val commonSymbollistsPackage : String = {
    classOf[ControllerSymbolListRegistryComponent].getPackage.getName
  }
  val Prefix = "common"
}
