/*
 * Connection properties for an X.509-based Azure link: certificate, IoT hub URI and device id.
 */
package com.renvaro.controller.cloud.api.azure

import com.renvaro.controller.cloud.api.CloudConnection.ConnectionProperties
import com.renvaro.controller.cloud.api.certificate.Certificate

case class AzureX509ConnectionProperties(certificates:Certificate, iotHubUri:String, deviceId:String) extends ConnectionProperties
