/*
 * TLS variants of the plain descriptors, with the same names; the types gain a -tls suffix (or
 * become _https), and each port is 9082 except OPC, which stays on 9083.
 */
package com.valsavel.bpc.zeroconf.api.common.services

import com.valsavel.bpc.zeroconf.api.ServiceInfo

package object tls {

  val Opc = ServiceInfo("_ai-opcxml-tls._tcp.", "OPC XMLDA Service", 9083, "")

  val ServiceClient = ServiceInfo("_https._tcp.", "Service Client", 9082, "")

  val Rest = ServiceInfo("_ai-json-tls._tcp.", "JSON REST Access", 9082, "")

  val CertificateDeployment = ServiceInfo("_ep-certificate-deployment-tls._tcp.", "Certificate Deployment", 9082, "")
}
