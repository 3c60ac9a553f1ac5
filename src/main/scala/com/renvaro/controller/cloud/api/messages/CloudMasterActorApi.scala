package com.renvaro.controller.cloud.api.messages

import com.renvaro.controller.utils.types.ProperSerializable

/**
 * Message protocol for the cloud master actor; members extend ProperSerializable.
 */
object CloudMasterActorApi {

  /**
   * Requests a check of the cloud connectivity prerequisites.
   */
  case object CheckPrerequisites extends ProperSerializable

}
