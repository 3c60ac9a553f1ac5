/*
 * Stand-in for Azure's device provisioning service (DPS) and IoT hub, which are not here. The Azure SDK trusts only
 * its built-in root certificates, so no local server can take their place; this stand-in runs inside the program
 * instead, behind the two seams the cloud master takes, chosen by the settings
 *   com.valsavel.bpc.cloud.provisioningComponent = "com.valsavel.stubs.cloud.DeviceProvisioningStandIn"
 *   com.valsavel.bpc.cloud.connectionFactory     = "com.valsavel.stubs.cloud.IoTHubStandIn"
 * (bin/run sets them). Provisioning registers the device under the common name of its certificate and assigns it
 * to the hub at the global endpoint. The hub accepts a device whose certificate names it, keeps its twin (the device
 * id token the association service is given) and records every message it is sent as a file
 * HUB/<deviceId>/<n>-<message type> holding the message's bytes; HUB is the system property
 * com.valsavel.stubs.cloud.hubDirectory (default: hub, in the working folder).
 */
package com.valsavel.stubs.cloud

import java.io.{File, IOException}
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

import com.renvaro.controller.cloud.api.CloudConnection.{ConnectionStatus, ConnectionStatusChangeReason, SendResponse}
import com.renvaro.controller.cloud.api.azure.{AzureProvisionedData, AzureProvisioningComponentBase, AzureProvisioningParameters, AzureX509ConnectionProperties}
import com.renvaro.controller.cloud.api.property.{DesiredProperty, DevicePropertyChanged}
import com.renvaro.controller.cloud.api.{CloudConnection, CloudConnectionFactory, SerializedMessage}
import com.renvaro.controller.utils.logging.LoggerFactory

import scala.concurrent.{ExecutionContext, Future}

final class DeviceProvisioningStandIn extends AzureProvisioningComponentBase {
  def provisionDevice(param: AzureProvisioningParameters)(implicit ec: ExecutionContext): Future[AzureProvisionedData] = Future {
    val registrationId = param.certificate.leafPublicCommonName
    if (param.globalEndPoint.isEmpty || param.idScope.isEmpty || registrationId.isEmpty)
      throw new IOException(s"registration refused: endpoint '${param.globalEndPoint}', id scope '${param.idScope}', device '$registrationId'")
    AzureProvisionedData(registrationId, param.globalEndPoint)
  }
}

final class IoTHubStandIn extends CloudConnectionFactory[IoTHubStandInConnection] {
  def createConnection(properties: AzureX509ConnectionProperties)(implicit loggerFactory: LoggerFactory): IoTHubStandInConnection =
    new IoTHubStandInConnection(properties)
}

final class IoTHubStandInConnection(properties: AzureX509ConnectionProperties) extends CloudConnection {
  override type ConnProp = AzureX509ConnectionProperties

  private[this] val device = new File(sys.props.getOrElse("com.valsavel.stubs.cloud.hubDirectory", "hub"), properties.deviceId)
  private[this] val sent = new AtomicInteger(Option(device.list()).fold(0)(_.length))
  @volatile private[this] var current: ConnectionStatus = ConnectionStatus.Disconnected(ConnectionStatusChangeReason.ConnectionNotYetOpened)

  private[this] def change(status: ConnectionStatus): Unit = { current = status; informStatusChangeObservers(status) }

  def open(): Unit = {
    if (properties.deviceId.isEmpty || properties.certificates.leafPublicCommonName != properties.deviceId)
      throw new IOException(s"unauthorized: the certificate does not name device '${properties.deviceId}'")
    device.mkdirs()
    // the device twin: its device id token, made once per device
    val twin = new File(device, "device-id-token")
    if (!twin.exists()) Files.write(twin.toPath, UUID.randomUUID().toString.getBytes("UTF-8"))
    change(ConnectionStatus.Connected(ConnectionStatusChangeReason.ConnectionOk))
    informPropertyChange(DevicePropertyChanged(DesiredProperty.DeviceIDToken, new String(Files.readAllBytes(twin.toPath), "UTF-8")))
  }

  def close(): Unit = change(ConnectionStatus.Disconnected(ConnectionStatusChangeReason.ConnectionClosed))

  def sendMessage(message: SerializedMessage[_])(implicit ec: ExecutionContext): Future[SendResponse] = Future {
    if (!state.isInstanceOf[ConnectionStatus.Connected]) SendResponse.TryLater(message, "not connected")
    else {
      Files.write(new File(device, f"${sent.incrementAndGet()}%06d-${message.messageType.name}").toPath, message.data.toArray)
      SendResponse.Success(message)
    }
  }

  def state: ConnectionStatus = current
}
