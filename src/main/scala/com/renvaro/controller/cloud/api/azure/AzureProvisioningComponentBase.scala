/*
 * Specializes the provisioning component to Azure types: parameters go in, and a device id and hub
 * URL come out asynchronously.
 */
package com.renvaro.controller.cloud.api.azure

import com.renvaro.controller.cloud.api.ProvisioningComponent

import scala.concurrent.{ExecutionContext, Future}

trait AzureProvisioningComponentBase extends ProvisioningComponent[AzureProvisioningParameters, AzureProvisionedData] {
  def provisionDevice(param:AzureProvisioningParameters)(implicit ec:ExecutionContext):Future[AzureProvisionedData]
}
