/*
 * Creates Azure connections for the generic cloud connection factory interface, wrapping the given
 * X.509 connection properties in a new AzureX509Connection on every call.
 */
package com.renvaro.controller.cloud.azure

import com.renvaro.controller.cloud.api.CloudConnectionFactory
import com.renvaro.controller.cloud.api.azure.AzureX509ConnectionProperties
import com.renvaro.controller.utils.logging.LoggerFactory

/**
 * Factory to build connection with Azure
 */
final class AzureX509ConnectionFactory extends CloudConnectionFactory[AzureX509Connection] {
  override def createConnection(
      properties: AzureX509ConnectionProperties)(implicit loggerFactory: LoggerFactory): AzureX509Connection =
    new AzureX509Connection(properties)
}
