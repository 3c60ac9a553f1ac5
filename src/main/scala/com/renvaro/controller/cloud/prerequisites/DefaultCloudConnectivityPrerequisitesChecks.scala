/*
 * Assembles the default cloud connectivity prerequisite checks into one case class whose
 * constructor fields supply what those checks need.
 */
package com.renvaro.controller.cloud.prerequisites

import akka.actor.ActorRef
import akka.util.Timeout
import com.renvaro.controller.cloud.api.prerequisites.CloudConnectivityPrerequisitesChecks
import com.renvaro.controller.common.informationmodel.realm.DeviceRealm
import com.renvaro.controller.utils.logging.Logger

/**
 * The constructor fields implement the abstract members of the mixed-in checks, for example the
 * actor, ask timeout and logger used by DefaultCertificateCheck.
 */
final case class DefaultCloudConnectivityPrerequisitesChecks(informationModelRoot       : ActorRef,
                                                             informationModelAskTimeout: Timeout,
                                                             primaryDeviceRealm        : DeviceRealm,
                                                             logger                    : Logger)
  extends CloudConnectivityPrerequisitesChecks
    with DefaultCertificateCheck
    with DefaultCloudReachableCheck
    with DefaultNetworkConfigurationCheck
    with DefaultOtaCheck
