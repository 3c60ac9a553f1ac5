package com.renvaro.controller.cloud.api.prerequisites

/**
 * Causes for connectivity failure
 * - Network configuration error
 * - Cloud not reachable
 * - Client Certificate
 * - Storage not qualified for OTA
 */
trait CloudConnectivityPrerequisitesChecks extends NetworkConfigurationCheck
    with CloudReachableCheck
    with CertificateCheck
    with OtaCheck
