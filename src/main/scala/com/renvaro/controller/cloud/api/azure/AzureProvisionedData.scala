/*
 * Pairs a device id with an IoT hub URL as Azure-specific provisioned data.
 */
package com.renvaro.controller.cloud.api.azure

import com.renvaro.controller.cloud.api.ProvisionedData

case class AzureProvisionedData(deviceId: String, iotHubUrl: String) extends ProvisionedData
