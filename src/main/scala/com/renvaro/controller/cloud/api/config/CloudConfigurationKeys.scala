package com.renvaro.controller.cloud.api.config

/**
 * Key names are relative to CloudNameSpace, so enabled is read as
 * com.renvaro.controller.cloud.enabled.
 */
object CloudConfigurationKeys {
  //Namespace = CloudNameSpace
  val ExternalConfigurationPathKey = "externalConfigPath"
  val EnabledKey = "enabled"
  val GlobalEndPointKey = "globalEndPoint"
  val IdScopeKey = "idScope"
  val AssociationServiceBaseUriKey = "deviceAssociationServiceBaseUri"
  val AuthenticationServiceBaseUriKey = "authenticationServiceBaseUri"
  val OAuthClientIdKey = "oauthClientId"
  val OAuthClientSecretKey = "oauthClientSecret"
  val StatusDataScheduleIntervalKey = "statusDataScheduleInterval"
  val FullStatusDataScheduleIntervalKey = "fullStatusDataScheduleInterval"
}
