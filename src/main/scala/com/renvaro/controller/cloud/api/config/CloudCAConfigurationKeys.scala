/*
 * Key names that the certificate configuration classes look up for PEM paths, the signing service
 * URL and the output directory.
 */
package com.renvaro.controller.cloud.api.config

object CloudCAConfigurationKeys {
  val LeafPublicPemFilePathKey: String =  "leafPublicPemFilePath"
  val LeafPrivateKeyFilePathKey = "leafPrivateKeyFilePath"
  val SignerCertificatesFilePathKey = "signerCertificatesFilePath"
  val CertSigningServiceUrl = "certSigningServiceUrl"
  val GeneratedCertificatePath = "generatedCertificatePath"
}
