/*
 * Fixed names for the cloud master actor and its authentication child, usable by mixin or as a
 * singleton.
 */
package com.renvaro.controller.cloud.api

trait CloudActorConstants {
  object CloudMaster {
    val Name = "CloudMasterLogic"

    object Children {
      val Auth = "Authentication"
    }
  }
}

object CloudActorConstants extends CloudActorConstants {}
