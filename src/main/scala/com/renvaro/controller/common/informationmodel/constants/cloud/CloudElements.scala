/*
 * Gathers fixed ChildReference constants, each built once from a literal name, so callers share
 * one value per name instead of retyping the string. The object has no state or methods, and all
 * of its vals are initialised together the first time it is used.
 */
package com.renvaro.controller.common.informationmodel.constants.cloud

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object CloudElements {

  // cloud tree
  val CloudElement = ChildReference("Cloud")
  val DeviceIdElement = ChildReference("DeviceId")
  val IoTHubURLElement = ChildReference("IoTHubURL")
  val AssociationServiceBaseUriElement = ChildReference("AssociationServiceBaseUri")
  val AuthenticationServiceBaseUriElement = ChildReference("AuthenticationServiceBaseUri")
  val CertificateStateElement = ChildReference("CertificateState")
  val EventIdOffsetElement = ChildReference("EventIdOffset")
  val SequenceNumberElement = ChildReference("SequenceNumber")
  val UpdateIntervalElement = ChildReference("UpdateInterval")
  val FullUpdateIntervalElement = ChildReference("FullUpdateInterval")
  val HistoryOffsetElement = ChildReference("HistoryOffset")
  val AuthenticationElement =  ChildReference("Authentication")
  /**
   * OAuthClientId and OAuthClientSecret are names of elements placed beside Authentication. The
   * strings are only names and carry no credential values.
   */
  val OAuthClientIdElement = ChildReference("OAuthClientId")
  val OAuthClientSecretElement = ChildReference("OAuthClientSecret")
  val ProvisioningElement = ChildReference("Provisioning")
  val GlobalEndPointElement = ChildReference("GlobalEndPoint")
  val IdScopeElement = ChildReference("IdScope")
  val ConnectionStateElement = ChildReference("ConnectionState")
}
