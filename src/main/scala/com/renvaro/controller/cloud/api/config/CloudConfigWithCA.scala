/*
 * Adds certificate-authority settings to the cloud configuration: the Cloud namespace reads key
 * and certificate paths, the signing service URL and the output directory by the shared key names,
 * and the companion's apply builds an instance.
 */
package com.renvaro.controller.cloud.api.config

import com.renvaro.controller.utils.logging.LoggerFactory
import com.typesafe.config.Config

final class CloudConfigWithCA(defaultConfig: Config)(implicit loggerFactory: LoggerFactory)
  extends CloudConfiguration(defaultConfig) {

  import CloudCAConfigurationKeys._

  final class Cloud extends CloudNamespace {
    /**
     * The first four settings get an empty string as their default; only the output directory has
     * a non-empty default.
     */
    val leafPublicPemFilePath:String = getOrElse(LeafPublicPemFilePathKey,"")(getString)
    val leafPrivateKeyFilePath:String = getOrElse(LeafPrivateKeyFilePathKey,"")(getString)
    val signerCertificatesFilePath:String = getOrElse(SignerCertificatesFilePathKey,"")(getString)
    val certSigningServiceUrl:String = getOrElse(CertSigningServiceUrl,"")(getString)
    val generatedCertificateDirPath:String = getOrElse(GeneratedCertificatePath, "/cert/generated")(getString)
  }

  val cloud: Cloud = new Cloud
}

object CloudConfigWithCA {
  def apply(defaultConfig: Config)(implicit loggerFactory: LoggerFactory):CloudConfigWithCA ={
    new CloudConfigWithCA(defaultConfig)
  }
}
