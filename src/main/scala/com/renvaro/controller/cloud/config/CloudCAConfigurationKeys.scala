/*
 * Holds the configuration key names for the leaf certificate, leaf private key and signer
 * certificates file paths.
 */
package com.renvaro.controller.cloud.config

object CloudCAConfigurationKeys {
  val LeafPublicPemFilePathKey = "leafPublicPemFilePath"
  val LeafPrivateKeyFilePathKey = "leafPrivateKeyFilePath"
  val SignerCertificatesFilePathKey = "signerCertificatesFilePath"
}
