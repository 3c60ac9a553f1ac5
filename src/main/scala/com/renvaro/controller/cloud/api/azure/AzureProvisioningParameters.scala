/*
 * Gathers the global endpoint, id scope and certificate that Azure provisioning takes as input.
 */
package com.renvaro.controller.cloud.api.azure

import com.renvaro.controller.cloud.api.ProvisioningParameters
import com.renvaro.controller.cloud.api.certificate.Certificate

case class AzureProvisioningParameters(globalEndPoint:String, idScope:String, certificate:Certificate) extends ProvisioningParameters
