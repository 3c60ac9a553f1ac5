package com.renvaro.controller.common.informationmodel.realm

import com.renvaro.controller.common.informationmodel.structure._

/**
  * A device realm describes parts of the information model that belong to a single device.
  */
trait DeviceRealm extends Realm {
  /**
    * The path to the parent.
    */
  final lazy val parentPath: CanonicalPath = resolvePath(ParentReference)
}
