/*
 * Predefined plain service descriptors for Zeroconf announcement, each giving a DNS-SD service
 * type, a display name, a port and an empty last field.
 */
package com.valsavel.bpc.zeroconf.api.common

import com.valsavel.bpc.zeroconf.api.ServiceInfo

package object services {

  val Opc = ServiceInfo("_ai-opcxml._tcp.", "OPC XMLDA Service", 9083, "")

  val ServiceClient = ServiceInfo("_http._tcp.", "Service Client", 9080, "")

  val Rest = ServiceInfo("_ai-json._tcp.", "JSON REST Access", 9080, "")

  val CertificateDeployment = ServiceInfo("_ep-certificate-deployment._tcp.", "Certificate Deployment", 9080, "")

}
