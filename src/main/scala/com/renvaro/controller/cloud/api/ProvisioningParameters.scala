/*
 * Declares the input that every ProvisioningComponent needs to provision a device, which must
 * include a certificate.
 */
package com.renvaro.controller.cloud.api

import com.renvaro.controller.cloud.api.certificate.Certificate

trait ProvisioningParameters {
  def certificate: Certificate
}
