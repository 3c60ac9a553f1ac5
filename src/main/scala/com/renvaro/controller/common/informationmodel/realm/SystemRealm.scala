package com.renvaro.controller.common.informationmodel.realm

import com.renvaro.controller.common.informationmodel.structure.Path
/**
  * The SystemRealm is the root realm of the information model.
  * It contains all sub-realms like UI and devices.
  *
  * The SystemRealm itself is an abstract element without reification in the information model.
  */
trait SystemRealm extends Realm {
  /**
   * An empty base path makes the system realm the root that all other realm paths start from.
   */
  final protected[this] val basePath: Path = Path.empty

  /**
    * Set of references to {{UnitRealm}}
    */
  protected[this] val unitRealms: Set[UnitRealm]
}
