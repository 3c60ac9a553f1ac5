/*
 * Combines the default network configuration, cloud reachability and certificate checks with the
 * BPC OTA check into one connectivity prerequisites class. Its constructor vals supply the actor,
 * ask timeout and logger that BpcOtaCheck declares abstract.
 */
package com.valsavel.bpc.cloud

import akka.actor.ActorRef
import akka.util.Timeout
import com.renvaro.controller.cloud.api.prerequisites.CloudConnectivityPrerequisitesChecks
import com.renvaro.controller.cloud.prerequisites.{DefaultCertificateCheck, DefaultCloudReachableCheck, DefaultNetworkConfigurationCheck}
import com.renvaro.controller.utils.logging.Logger

class BpcCloudConnectivityPrerequisitesChecks(val informationModelRoot: ActorRef, val informationModelAskTimeout: Timeout, val logger: Logger) extends CloudConnectivityPrerequisitesChecks
with DefaultNetworkConfigurationCheck with DefaultCloudReachableCheck with DefaultCertificateCheck with BpcOtaCheck
