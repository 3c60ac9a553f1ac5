/*
 * Collects ChildReference names for network-related children, such as remote access, service
 * endpoints and the extended-logging deadline, for use when building network paths.
 */
package com.renvaro.controller.common.informationmodel.constants

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object NetworkElements {
  val RemoteAccessElement = ChildReference("RemoteAccess")
  val InternalServiceClientElement = ChildReference("InternalServiceClient")
  val ServicesElement = ChildReference("Services")
  val UrlsElement = ChildReference("URLs")
  val ProductionAccessElement = ChildReference("ProductionAccess")
  val ExtendedLoggingUntilElement = ChildReference("ExtendedLoggingUntil")
}
