package com.renvaro.controller.cloud

import akka.Done
import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import akka.testkit.{TestActor, TestKit, TestProbe}
import com.renvaro.controller.cloud.CertificateStateMonitorActor.CertInstallStatus
import com.renvaro.controller.cloud.api.CloudConnection.{ConnectionStatus, ConnectionStatusChangeReason, SendResponse}
import com.renvaro.controller.cloud.api.azure.{AzureProvisionedData, AzureProvisioningComponentBase, AzureProvisioningParameters, AzureX509ConnectionProperties}
import com.renvaro.controller.cloud.api.certificate.Certificate
import com.renvaro.controller.cloud.api.{CloudConnection, CloudConnectionFactory, MessageType, SerializedEventMessage, SerializedMessage}
import com.renvaro.controller.cloud.serialization.EventMessageV1Serializer
import com.renvaro.controller.cloud.services.AssociationServiceInterface
import com.renvaro.controller.common.informationmodel.constants.cloud.CloudElements
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements, NetworkElements}
import com.renvaro.controller.common.informationmodel.events.query.EventQuery
import com.renvaro.controller.common.informationmodel.events.subscription.Update.Incremental
import com.renvaro.controller.common.informationmodel.events.subscription.{Message => EventSubscription}
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, ConnectionState, EventVisibility, ProvisioningState}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.http.HttpURLConnectionClient
import com.renvaro.controller.utils.logging.LoggerFactory
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}

/** The hub side for the test: a connection that is online once opened and records what it is sent. */
final class RecordingConnection(val properties: AzureX509ConnectionProperties) extends CloudConnection {
  override type ConnProp = AzureX509ConnectionProperties
  private[this] var current: ConnectionStatus = ConnectionStatus.Disconnected(ConnectionStatusChangeReason.ConnectionNotYetOpened)
  override def open(): Unit = {
    current = ConnectionStatus.Connected(ConnectionStatusChangeReason.ConnectionOk)
    informStatusChangeObservers(current)
  }
  override def close(): Unit = current = ConnectionStatus.Disconnected(ConnectionStatusChangeReason.ConnectionClosed)
  override def sendMessage(message: SerializedMessage[_])(implicit ec: ExecutionContext): Future[SendResponse] = {
    RecordingConnection.sent += message
    Future.successful(SendResponse.Success(message))
  }
  override def state: ConnectionStatus = current
}

object RecordingConnection {
  val sent: mutable.Buffer[SerializedMessage[_]] = mutable.ArrayBuffer.empty[SerializedMessage[_]]
  object Factory extends CloudConnectionFactory[RecordingConnection] {
    override def createConnection(properties: AzureX509ConnectionProperties)(implicit loggerFactory: LoggerFactory): RecordingConnection =
      new RecordingConnection(properties)
  }
}

class CloudMasterActorTest {

  private[this] val cloudPath = BaseElements.NetworkElement / NetworkElements.RemoteAccessElement / FunctionSubElements.ExtensionsElement / CloudElements.CloudElement

  private[this] object DeviceCertificate extends Certificate {
    def leafPublicPem = ""
    def leafPrivateKey = ""
    def signerCertificates = Nil
    def leafPublicCommonName = "dev-1"
    def verify(systemId: String)(implicit ec: ExecutionContext): Future[Done] = Future.successful(Done)
  }

  private[this] val settings: Map[Path, VariableValue[_]] = Map(
    cloudPath / CloudElements.ProvisioningElement / CloudElements.GlobalEndPointElement -> VariableValue("localhost")(ValueType.StringValueType),
    cloudPath / CloudElements.ProvisioningElement / CloudElements.IdScopeElement -> VariableValue("scope")(ValueType.StringValueType),
    cloudPath / CloudElements.ProvisioningElement / FunctionSubElements.CmdElement -> VariableValue(Cmd.Nothing)(Cmd.ValueType),
    cloudPath / CloudElements.ProvisioningElement / FunctionSubElements.StateElement -> VariableValue(ProvisioningState.Provisioned)(ProvisioningState.ValueType),
    cloudPath / CloudElements.DeviceIdElement -> VariableValue("dev-1")(ValueType.StringValueType),
    cloudPath / CloudElements.IoTHubURLElement -> VariableValue("hub.local")(ValueType.StringValueType),
    cloudPath / FunctionSubElements.EnabledElement -> VariableValue(true)(ValueType.BooleanValueType),
    cloudPath / CloudElements.AssociationServiceBaseUriElement -> VariableValue("https://localhost:18443/api/v1/association")(ValueType.StringValueType),
    cloudPath / CloudElements.AuthenticationServiceBaseUriElement -> VariableValue("https://localhost:18443")(ValueType.StringValueType),
    cloudPath / CloudElements.AuthenticationElement / CloudElements.OAuthClientIdElement -> VariableValue("bpc-device")(ValueType.StringValueType),
    cloudPath / CloudElements.AuthenticationElement / CloudElements.OAuthClientSecretElement -> VariableValue("bpc-device-secret")(ValueType.StringValueType),
    cloudPath / CloudElements.EventIdOffsetElement -> VariableValue(0L)(ValueType.LongValueType),
    BaseElements.IncarnationIdElement.toPath -> VariableValue("incarnation-1")(ValueType.StringValueType))

  private[this] def event(id: Long): Event = Event.Default(EventTypeId("test"), EventSubclass.Unspecified, EventKind.Single,
    Priority.Info, EventId.from(id), "Valid certificate present.", DateTime.now, None, CanonicalPath.empty, None, None,
    EventVisibility.Service, None, None, Nil)

  @Test def provisionedMasterGoesActiveAndSendsAnEventToTheHub(): Unit = {
    implicit val system: ActorSystem = ActorSystem("CloudMasterActorTest")
    try {
      val model = TestProbe()
      model.setAutoPilot(new TestActor.AutoPilot {
        def run(sender: ActorRef, msg: Any): TestActor.AutoPilot = {
          msg match {
            case SubscribeMultiple(targets) =>
              sender ! ChangedMultiple(targets.map(t => Changed(t.path, None, settings(t.path))))
            case AddressedV2(path, _, _: Subscribe) if settings.contains(path) => sender ! Changed(path, None, settings(path))
            case AddressedV2(path, _, Read) if settings.contains(path) => sender ! ReadResponse(path, settings(path))
            case AddressedV2(path, _, Read) => sender ! ReadResponse(path, VariableValue(0)(ValueType.IntValueType))
            case EventSubscription.Subscribe(_) => Incremental(event(1)).foreach(sender ! _)
            case query: EventQuery => sender ! EventQueryResult(query, Nil, incomplete = false, None)
            case _ =>
          }
          TestActor.KeepRunning
        }
      })
      val certificateMonitor = (receiver: ActorRef) => Props(new Actor {
        receiver ! CertInstallStatus.Valid(DeviceCertificate)
        def receive: Receive = Actor.emptyBehavior
      })
      val provisioning = new AzureProvisioningComponentBase {
        def provisionDevice(param: AzureProvisioningParameters)(implicit ec: ExecutionContext) = Future.successful(AzureProvisionedData("dev-1", "hub.local"))
      }
      system.actorOf(Props(new CloudMasterActor(model.ref, certificateMonitor, provisioning,
        (incarnationId: String, observer: ActorRef, properties: AzureX509ConnectionProperties) =>
          CloudConnectionAdapter.props[RecordingConnection](properties, RecordingConnection.Factory, receiver =>
            MessageProcessorActor.props(receiver, new OneForOneMessageProcessor()(MessageType.Event, new EventMessageV1Serializer(incarnationId)), None, None, None),
            Some(observer)),
        _ => true, BaseElements.NetworkElement / NetworkElements.RemoteAccessElement / FunctionSubElements.ExtensionsElement, new AssociationServiceInterface(_), HttpURLConnectionClient, Future.never, None)), CloudMasterActor.DefaultName)

      // active and online: the connection state is written to the model, then the event is acknowledged by the hub
      model.fishForMessage(20.seconds) {
        case AddressedV2(path, _, Write(value)) => path == cloudPath / CloudElements.ConnectionStateElement && value.value == ConnectionState.Online
        case _ => false
      }
      model.fishForMessage(20.seconds) {
        case AddressedV2(path, _, Write(value)) => path == cloudPath / CloudElements.EventIdOffsetElement && value.value == 1L
        case _ => false
      }
      RecordingConnection.sent.toList match {
        case List(SerializedEventMessage(_, data, originals)) =>
          assertEquals(Seq(1L), originals.map(_.id.sequenceNumber))
          assertTrue(data.nonEmpty)
        case other => fail(s"expected one event message, the hub got $other")
      }
    } finally TestKit.shutdownActorSystem(system)
  }
}
