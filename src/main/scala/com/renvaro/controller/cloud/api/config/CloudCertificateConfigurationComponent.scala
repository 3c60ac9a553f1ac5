/*
 * Exposes a certificate configuration whose certificate namespace reads the generated-certificate
 * directory, with "/cert/generated" passed as the default.
 */
package com.renvaro.controller.cloud.api.config

import com.renvaro.controller.cloud.api.config.CloudCAConfigurationKeys._
import com.renvaro.controller.utils.config.{NamespacedConfig, _}

trait CloudCertificateConfigurationComponent {

  trait CloudCertificateConfiguration {
    // Can only be mixed into a NamespacedConfig, which supplies Namespace and getOrElse.
    this: NamespacedConfig =>

    object certificate extends Namespace("com.renvaro.controller.cloud") {
      val generatedCertificateDirPath:String = getOrElse(GeneratedCertificatePath,"/cert/generated")(getString)
    }
  }

  val cloudCertificateConfiguration:CloudCertificateConfiguration
}
