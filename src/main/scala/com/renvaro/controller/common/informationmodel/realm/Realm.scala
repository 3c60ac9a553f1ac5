package com.renvaro.controller.common.informationmodel.realm

import com.renvaro.controller.common.informationmodel.structure.{Path, PathResolving}

/**
  * A realm describes a part of the information model.
  * Most operations on the information model start at a specific realm.
  *
  * To access a specific realm, implement one of the XXXRealmProvider traits, which allow
  * retrieval of a realm instance.
  */
private[realm] trait Realm extends PathResolving {
  /**
    * Path to the root of this realm
    */
  final def rootPath: Path = basePath

  /**
    * Absolute base path of this realm
    */
  protected[this] def basePath: Path
}
