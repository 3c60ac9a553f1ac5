package com.renvaro.controller.cloud.api.azure

/**
  * message property keys
  */
object AzureMessageProperties {
  /**
   * Message property key names; use these constants rather than retyping the literals.
   */
  val Type = "type"

  val Version = "version"
}
