package com.renvaro.controller.cloud.azure

import com.renvaro.controller.cloud.api.azure.{ AzureProvisionedData, AzureProvisioningComponentBase, AzureProvisioningParameters }
import com.microsoft.azure.sdk.iot.provisioning.device.internal.exceptions.ProvisioningDeviceClientException
import com.microsoft.azure.sdk.iot.provisioning.device.{
  ProvisioningDeviceClient,
  ProvisioningDeviceClientRegistrationCallback,
  ProvisioningDeviceClientRegistrationResult,
  ProvisioningDeviceClientStatus,
  ProvisioningDeviceClientTransportProtocol
}
import com.microsoft.azure.sdk.iot.provisioning.security.hsm.SecurityProviderX509Cert

import scala.concurrent.{ ExecutionContext, Future, Promise }

/**
 * Device Provisioning Service Component
 *
 * This components is used to provision a new device in Azure
 */
final class AzureProvisioningComponent extends AzureProvisioningComponentBase {

  import AzureProvisioningComponent._
  import scala.collection.JavaConverters._

  /** Desired transport protocol */
  private val PROVISIONING_DEVICE_CLIENT_TRANSPORT_PROTOCOL: ProvisioningDeviceClientTransportProtocol =
    ProvisioningDeviceClientTransportProtocol.MQTT

  /**
   * Provision a device with a given certificate
   * @param param Parameters for provisioning
   * @param ec execution context
   * @return Future with the device provisioned data
   */
  override def provisionDevice(param: AzureProvisioningParameters)(
      implicit
      ec: ExecutionContext
  ): Future[AzureProvisionedData] = {
    val securityProviderX509: SecurityProviderX509Cert =
      new SecurityProviderX509Cert(
        param.certificate.leafPublicPem,
        param.certificate.leafPrivateKey,
        param.certificate.signerCertificates.asJava
      )
    val provisioningDeviceClient: ProvisioningDeviceClient =
      ProvisioningDeviceClient.create(
        param.globalEndPoint,
        param.idScope,
        PROVISIONING_DEVICE_CLIENT_TRANSPORT_PROTOCOL,
        securityProviderX509
      )
    // The SDK reports the result through a callback, so this promise turns it into a Future;
    // either the callback or the catch below completes it.
    val promise = Promise[AzureProvisionedData]
    try {
      // Registration runs asynchronously; ProvisioningCallback ignores the context object.
      provisioningDeviceClient.registerDevice(new ProvisioningCallback(promise), new Object())
    } catch {
      // Only this exception type becomes a failed Future; any other exception is thrown straight
      // out of provisionDevice.
      case exception: ProvisioningDeviceClientException =>
        promise.failure(exception)
    }
    promise.future
  }

}

object AzureProvisioningComponent {

  /**
   * Callback that has a promise to set up
   * @param promise Promise that will hold the result
   */
  protected[azure] class ProvisioningCallback(promise: Promise[AzureProvisionedData])
      extends ProvisioningDeviceClientRegistrationCallback {

    override def run(
        registrationResult: ProvisioningDeviceClientRegistrationResult,
        exception: Exception,
        context: Any
    ): Unit =
      // Any status other than ASSIGNED fails the promise with whatever exception the SDK passed
      // in.
      if (registrationResult.getProvisioningDeviceClientStatus
          == ProvisioningDeviceClientStatus.PROVISIONING_DEVICE_STATUS_ASSIGNED) {
        promise.success(
          AzureProvisionedData(registrationResult.getDeviceId, registrationResult.getIothubUri)
        )
      } else {
        promise.failure(exception)
      }
  }

}
