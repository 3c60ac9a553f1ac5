/*
 * Extends the cloud configuration with a cloud namespace that also reads three file paths for a
 * certificate authority setup, using the key names from CloudCAConfigurationKeys.
 */
package com.renvaro.controller.cloud.config

import com.renvaro.controller.cloud.api.config.CloudConfiguration
import com.renvaro.controller.utils.logging.LoggerFactory
import com.typesafe.config.Config

final class CloudConfigWithCA(defaultConfig: Config)(implicit loggerFactory: LoggerFactory)
    extends CloudConfiguration(defaultConfig) {

  import CloudCAConfigurationKeys._
  final class Cloud extends CloudNamespace {
    /**
     * getOrElse is given an empty string as the default for each path, so callers should treat an
     * empty path as not configured.
     */
    val leafPublicPemFilePath: String = this.getOrElse(LeafPublicPemFilePathKey, "", getString)

    val leafPrivateKeyFilePath: String = this.getOrElse(LeafPrivateKeyFilePathKey, "", getString)

    val signerCertificatesFilePath: String = this.getOrElse(SignerCertificatesFilePathKey, "", getString)

  }

  /**
   * Overriding with the subclass exposes the three path fields to users of this config.
   */
  override val cloud: Cloud = new Cloud
}

object CloudConfigWithCA {
  def apply(defaultConfig: Config)(implicit loggerFactory: LoggerFactory): CloudConfigWithCA =
    new CloudConfigWithCA(defaultConfig)
}
