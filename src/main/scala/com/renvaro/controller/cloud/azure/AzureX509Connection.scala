/*
 * Connects a device to Azure IoT Hub over MQTT with X.509 certificates, sends serialized messages,
 * tracks the connection status and forwards desired device-twin properties to property listeners.
 * Building an instance creates the device client and registers the status observer on it, but does
 * not connect. open() connects and starts the device twin, and each twin response subscribes to
 * the device-ID token property. The SDK status callback writes the volatile current status and
 * calls the observers, and state reads that status.
 */
package com.renvaro.controller.cloud.azure

import com.renvaro.controller.cloud.api.property.{DesiredProperty, DevicePropertyChanged}
import com.renvaro.controller.cloud.api.{CloudConnection, SerializedMessage}
import com.renvaro.controller.cloud.api.azure.{AzureMessageProperties, AzureX509ConnectionProperties}
import com.renvaro.controller.cloud.api.CloudConnection._
import com.renvaro.controller.utils.logging.{DefaultLogging, LoggerFactory}
import com.microsoft.azure.sdk.iot.device._
import com.microsoft.azure.sdk.iot.device.DeviceTwin.{Pair, Property, TwinPropertyCallBack}
import com.microsoft.azure.sdk.iot.device.transport.{ExponentialBackoffWithJitter, IotHubConnectionStatus}
import com.microsoft.azure.sdk.iot.provisioning.security.hsm.SecurityProviderX509Cert

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.collection.JavaConverters._
import scala.util.Try

object AzureX509Connection {

  /**
   * Passed as the callback context when the status observer is registered; the observer never
   * reads it.
   */
  case object NoContext {}
  val ClientProtocol: IotHubClientProtocol = IotHubClientProtocol.MQTT

  /**
   * The SDK hands back the context given to sendEventAsync; when that context is the
   * SerializedMessage, the status is converted together with it, otherwise the raw status goes to
   * the unhandled function.
   */
  protected class MessageResponseHandler(handle: SendResponse => Unit, unhandled: IotHubStatusCode => Unit)(implicit val loggerFactory: LoggerFactory)
    extends IotHubEventCallback
    with DefaultLogging {

    override def execute(responseStatus: IotHubStatusCode, callbackContext: scala.Any): Unit = {
      callbackContext match {
        case message: SerializedMessage[_] => handle.apply(convertIotHubStatus(responseStatus, message))
        case _ =>
          logger.debug(s"Got response ${responseStatus.name()} for the unknown message: $callbackContext")
          unhandled(responseStatus)
      }
    }
  }

  /**
   * Sorts SDK status codes into three outcomes: for example THROTTLED gives TryLater(message,
   * "THROTTLED") and UNAUTHORIZED gives Failure(message, "UNAUTHORIZED"). A code no case lists
   * raises a MatchError.
   */
  protected def convertIotHubStatus(responseStatus: IotHubStatusCode, message: SerializedMessage[_]): SendResponse =
    responseStatus match {
      case IotHubStatusCode.OK | IotHubStatusCode.OK_EMPTY => SendResponse.Success(message)

      case IotHubStatusCode.BAD_FORMAT | IotHubStatusCode.UNAUTHORIZED | IotHubStatusCode.TOO_MANY_DEVICES |
           IotHubStatusCode.HUB_OR_DEVICE_ID_NOT_FOUND | IotHubStatusCode.PRECONDITION_FAILED | IotHubStatusCode.REQUEST_ENTITY_TOO_LARGE |
           IotHubStatusCode.INTERNAL_SERVER_ERROR | IotHubStatusCode.ERROR | IotHubStatusCode.MESSAGE_EXPIRED | IotHubStatusCode.MESSAGE_CANCELLED_ONCLOSE
      => SendResponse.Failure(message, responseStatus.name())

      case IotHubStatusCode.SERVER_BUSY | IotHubStatusCode.THROTTLED => SendResponse.TryLater(message, responseStatus.name())
    }

    // The SDK may pass a null cause, so it is wrapped with Option; reasons no case lists become
    // ConnectionUnknownReason carrying the enum name.
    protected def convertIotHubConnectionStatusChangeReason(statusChangeReason: IotHubConnectionStatusChangeReason, cause: Throwable): ConnectionStatusChangeReason = statusChangeReason match {
    case IotHubConnectionStatusChangeReason.EXPIRED_SAS_TOKEN | IotHubConnectionStatusChangeReason.BAD_CREDENTIAL
      => ConnectionStatusChangeReason.ConnectionCredentialBad(statusChangeReason.name(), Option(cause))
    case IotHubConnectionStatusChangeReason.RETRY_EXPIRED | IotHubConnectionStatusChangeReason.NO_NETWORK | IotHubConnectionStatusChangeReason.COMMUNICATION_ERROR
      => ConnectionStatusChangeReason.ConnectionNetworkBad(statusChangeReason.name(), Option(cause))
    case IotHubConnectionStatusChangeReason.CONNECTION_OK => ConnectionStatusChangeReason.ConnectionOk
    case IotHubConnectionStatusChangeReason.CLIENT_CLOSE => ConnectionStatusChangeReason.ConnectionClosed
    case _ => ConnectionStatusChangeReason.ConnectionUnknownReason(statusChangeReason.name())
  }

}

final class AzureX509Connection(config: AzureX509ConnectionProperties)(implicit val loggerFactory: LoggerFactory)
  extends CloudConnection
    with DefaultLogging {

  override type ConnProp = AzureX509ConnectionProperties

  import AzureX509Connection._

  /**
   * Receives desired-property updates from the twin; reported properties are skipped.
   */
  private[this] val deviceTwin: TwinPropertyCallBack = new TwinPropertyCallBack() {
    override def TwinPropertyCallBack(property: Property, context: scala.Any): Unit = {
      logger.debug(s"Azure Device Twin Property '${property.getKey} changed")
      if (property.getIsReported) return // we are not really interested in our own reported values, are we?

      val value = property.getValue
      value match {
        // Only boxed primitives and strings are forwarded with the value unchanged, so a number
        // stays whatever boxed type the SDK parsed it into; other values are logged and dropped.
        case (_: Integer | _: java.lang.Float | _: java.lang.Double | _: java.lang.Long | _: java.lang.Boolean | _: String) =>
          informPropertyChange(
            DevicePropertyChanged(DesiredProperty(property.getKey), value)
          )
        case _ =>
          logger.warn(s"Received device property '${property.getKey} with unsupported type, the value was: '${property.getValue}'. Ignoring.")
      }
    }
  }

  /**
   * Runs on each twin status response, whatever the status, and subscribes again each time; only
   * OK and OK_EMPTY are logged at info level.
   */
  private[this] val deviceTwinResponse: IotHubEventCallback = new IotHubEventCallback() {
    override def execute(responseStatus: IotHubStatusCode, context: scala.Any): Unit = {
      subscribeToDesiredProperties(Set(DesiredProperty.DeviceIDToken), deviceTwin)

      val isOk = responseStatus == IotHubStatusCode.OK || responseStatus == IotHubStatusCode.OK_EMPTY
      val log: String => Unit = if (isOk) logger.info(_) else logger.warn(_)
      log(s"Azure Device Twin status changed to status '$responseStatus' (context=$context)")
    }
  }

  /**
   * Each property becomes an SDK Property with a null value, and all entries share one Pair
   * holding deviceTwin with a null context.
   */
  private[this] def subscribeToDesiredProperties(props: Set[DesiredProperty[_]], callback: TwinPropertyCallBack): Unit = {
    def createProperty(dp: DesiredProperty[_]): Property = new Property(dp.name, null)

    val azPair = new Pair[TwinPropertyCallBack, AnyRef](deviceTwin, null)
    val propertiesMap: java.util.Map[Property, Pair[TwinPropertyCallBack, AnyRef]] =
      props
        .map(prop => (createProperty(prop), azPair))
        .toMap
        .asJava

    // Subscription errors are logged and not rethrown, so the SDK callback that triggered this
    // still finishes its logging.
    Try(client.subscribeToTwinDesiredProperties(propertiesMap))
      .failed
      .foreach { ex => logger.error("Failed to subscribe to desired properties", ex) }
  }

  /**
   * Stays Disconnected(ConnectionNotYetOpened) until the first status callback; volatile because
   * the SDK callback thread writes it and state reads it from other threads.
   */
  @volatile private[this] var currentState: ConnectionStatus = ConnectionStatus
    .Disconnected(ConnectionStatusChangeReason.ConnectionNotYetOpened)

  private[this] class AzureConnectionStatusObserver extends IotHubConnectionStatusChangeCallback {
    override def execute(status: IotHubConnectionStatus, statusChangeReason: IotHubConnectionStatusChangeReason, throwable: Throwable, callbackContext: scala.Any): Unit = {
      val stateReason = convertIotHubConnectionStatusChangeReason(statusChangeReason, throwable)
      val changedState = status match {
        // The Connected reason is always ConnectionOk, with a warning if the SDK gave a different
        // one; the device twin is requested again on every (re)connection, and a failed request is
        // only logged.
        case IotHubConnectionStatus.CONNECTED => ConnectionStatus.Connected {
          if (stateReason != ConnectionStatusChangeReason.ConnectionOk)
            // ensure our assumption about the reason is correct
            logger.warn(s"Expect 'CONNECTION_OK' reason, but got ${stateReason.reason}!")
          Try(client.getDeviceTwin)
            .failed
            .foreach(ex => logger.warn("Failed to read device twin after establishing connection", ex))
          ConnectionStatusChangeReason.ConnectionOk
        }
        case IotHubConnectionStatus.DISCONNECTED => ConnectionStatus.Disconnected(stateReason)
        case IotHubConnectionStatus.DISCONNECTED_RETRYING => ConnectionStatus.Reconnecting(stateReason)
        case _ => ConnectionStatus.Unknown(stateReason)
      }

      // Observers are told before currentState is written, so one that reads state during the
      // notification still sees the previous status.
      informStatusChangeObservers(changedState)
      currentState = changedState
    }
  }

  /**
   * The security provider is built from the leaf certificate, its private key and the signer
   * chain. Retries use exponential backoff with jitter, and operations time out after 60 * 1000 =
   * 60000 ms.
   */
  private[this] def createClient(): DeviceClient = {
    val securityProviderX509 = new SecurityProviderX509Cert(
      config.certificates.leafPublicPem,
      config.certificates.leafPrivateKey,
      config.certificates.signerCertificates.asJava
    )
    val dc = DeviceClient.createFromSecurityProvider(config.iotHubUri, config.deviceId, securityProviderX509, ClientProtocol)
    dc.setRetryPolicy(new ExponentialBackoffWithJitter())
    dc.setOperationTimeout(60 * 1000)

    // Registered before any open() call, so the first status change already reaches the observer.
    dc.registerConnectionStatusChangeCallback(new AzureConnectionStatusObserver(), NoContext)
    dc
  }
  /**
   * Created when the instance is built; the callbacks above only reach client once the SDK invokes
   * them.
   */
  private[this] val client = createClient()

  override def open(): Unit = {
    // The twin can only be started on an opened client, so open() must come first; the AnyRef
    // companion object is passed as both contexts.
    client.open()
    client.startDeviceTwin(deviceTwinResponse, AnyRef, deviceTwin, AnyRef)
  }

  override def close(): Unit = {
    client.closeNow()
  }

  /**
   * The returned future is completed later by the SDK send callback, not by this call.
   */
  override def sendMessage(message: SerializedMessage[_])(implicit ec: ExecutionContext): Future[SendResponse] = {
    val responsePromise = Promise[SendResponse]()
    val responseHandler = new MessageResponseHandler(
      handle = responsePromise.success,
      unhandled = { status =>
        responsePromise.success(
          convertIotHubStatus(status, message)
        )
      }
    )
    // An IllegalArgumentException or IllegalStateException thrown while building or queueing the
    // message fails the future; any other exception leaves this method.
    try {
      val msg = new Message(message.data.toArray)
      msg.setProperty(AzureMessageProperties.Type, message.messageType.originMessageType.name)
      msg.setProperty(AzureMessageProperties.Version, message.version.toString)
      // The message itself is the callback context, which lets MessageResponseHandler pair the
      // status with the message it belongs to.
      client.sendEventAsync(msg, responseHandler, message)
    } catch {
      case e: IllegalArgumentException =>
        responsePromise.failure(e)
      case e1:IllegalStateException =>
        responsePromise.failure(e1)
    }
    responsePromise.future
  }

  override def state: ConnectionStatus = currentState
}
