/*
 * Builds a cloud configuration from the given Config whose cloud namespace is the plain
 * CloudNamespace with no extra fields; the companion apply only forwards to the constructor.
 */
package com.renvaro.controller.cloud.config

import com.renvaro.controller.cloud.api.config.CloudConfiguration
import com.renvaro.controller.utils.logging.LoggerFactory
import com.typesafe.config.Config

final class InformationModelCloudConfig(defaultConfig: Config)(implicit loggerFactory: LoggerFactory)
    extends CloudConfiguration(defaultConfig) {

  override val cloud: CloudNamespace = new CloudNamespace
}

object InformationModelCloudConfig {
  def apply(defaultConfig: Config)(implicit loggerFactory: LoggerFactory): InformationModelCloudConfig =
    new InformationModelCloudConfig(defaultConfig)
}
