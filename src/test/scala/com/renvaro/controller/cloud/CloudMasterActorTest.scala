package com.renvaro.controller.cloud

import akka.Done
import akka.actor.FSM.{CurrentState, SubscribeTransitionCallBack, Transition}
import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import akka.testkit.{TestActor, TestKit, TestProbe}
import com.renvaro.controller.cloud.CertificateStateMonitorActor.CertInstallStatus
import com.renvaro.controller.cloud.CloudMasterActor.MasterState
import com.renvaro.controller.cloud.api.CloudConnection.{ConnectionStatus, ConnectionStatusChangeReason, SendResponse}
import com.renvaro.controller.cloud.api.azure.{AzureProvisionedData, AzureProvisioningComponentBase, AzureProvisioningParameters, AzureX509ConnectionProperties}
import com.renvaro.controller.cloud.api.certificate.Certificate
import com.renvaro.controller.cloud.api.property.{DesiredProperty, DevicePropertyChanged}
import com.renvaro.controller.cloud.api.services.AuthenticationServiceInterfaceBase.{AuthenticationResult, Credentials}
import com.renvaro.controller.cloud.api.{CloudConnection, CloudConnectionFactory, MessageType, SerializedEventMessage, SerializedMessage}
import com.renvaro.controller.cloud.serialization.EventMessageV1Serializer
import com.renvaro.controller.cloud.services.AssociationServiceInterface
import com.renvaro.controller.common.informationmodel.constants.cloud.CloudElements
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements, NetworkElements}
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

/** The hub side for the test (the IoT hub is not here): online once opened, hands out the twin's device id token, records what it is sent. */
final class RecordingConnection(val properties: AzureX509ConnectionProperties) extends CloudConnection {
  override type ConnProp = AzureX509ConnectionProperties
  private[this] var current: ConnectionStatus = ConnectionStatus.Disconnected(ConnectionStatusChangeReason.ConnectionNotYetOpened)
  override def open(): Unit = {
    current = ConnectionStatus.Connected(ConnectionStatusChangeReason.ConnectionOk)
    informStatusChangeObservers(current)
    informPropertyChange(DevicePropertyChanged(DesiredProperty.DeviceIDToken, "device-id-token"))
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
  private[this] val enabledPath = cloudPath / FunctionSubElements.EnabledElement
  private[this] val cmdPath = cloudPath / CloudElements.ProvisioningElement / FunctionSubElements.CmdElement

  private[this] object DeviceCertificate extends Certificate {
    def leafPublicPem = ""
    def leafPrivateKey = ""
    def signerCertificates = Nil
    def leafPublicCommonName = "dev-1"
    def verify(systemId: String)(implicit ec: ExecutionContext): Future[Done] = Future.successful(Done)
  }

  private[this] def event(id: Long): Event = Event.Default(EventTypeId("test"), EventSubclass.Unspecified, EventKind.Single,
    Priority.Info, EventId.from(id), "Valid certificate present.", DateTime.now, None, CanonicalPath.empty, None, None,
    EventVisibility.Service, None, None, Nil)

  private[this] def written(model: TestProbe, path: Path, expected: Any): Unit = model.fishForMessage(20.seconds, s"$path := $expected") {
    case AddressedV2(`path`, _, Write(value)) => value.value == expected
    case _ => false
  }

  @Test def disabledMasterIsEnabledProvisionedAssociatedAndSendsAnEventToTheHub(): Unit = {
    val services = new CloudServicesStandIn(18444)
    implicit val system: ActorSystem = ActorSystem("CloudMasterActorTest")
    try {
      val settings: Map[Path, VariableValue[_]] = Map(
        cloudPath / CloudElements.ProvisioningElement / CloudElements.GlobalEndPointElement -> VariableValue("dps.local")(ValueType.StringValueType),
        cloudPath / CloudElements.ProvisioningElement / CloudElements.IdScopeElement -> VariableValue("scope")(ValueType.StringValueType),
        cmdPath -> VariableValue(Cmd.Nothing)(Cmd.ValueType),
        cloudPath / CloudElements.ProvisioningElement / FunctionSubElements.StateElement -> VariableValue(ProvisioningState.NotProvisioned)(ProvisioningState.ValueType),
        cloudPath / CloudElements.DeviceIdElement -> VariableValue("")(ValueType.StringValueType),
        cloudPath / CloudElements.IoTHubURLElement -> VariableValue("")(ValueType.StringValueType),
        enabledPath -> VariableValue(false)(ValueType.BooleanValueType),
        cloudPath / CloudElements.AssociationServiceBaseUriElement -> VariableValue(services.baseUri + "/api/v1/association")(ValueType.StringValueType),
        cloudPath / CloudElements.AuthenticationServiceBaseUriElement -> VariableValue(services.baseUri)(ValueType.StringValueType),
        cloudPath / CloudElements.AuthenticationElement / CloudElements.OAuthClientIdElement -> VariableValue("bpc-device")(ValueType.StringValueType),
        cloudPath / CloudElements.AuthenticationElement / CloudElements.OAuthClientSecretElement -> VariableValue("bpc-device-secret")(ValueType.StringValueType),
        cloudPath / CloudElements.EventIdOffsetElement -> VariableValue(0L)(ValueType.LongValueType),
        BaseElements.IncarnationIdElement.toPath -> VariableValue("incarnation-1")(ValueType.StringValueType))
      val logged = event(1) // the event log's one event
      val model = TestProbe()
      model.setAutoPilot(new TestActor.AutoPilot {
        def run(sender: ActorRef, msg: Any): TestActor.AutoPilot = {
          msg match {
            case SubscribeMultiple(targets) => sender ! ChangedMultiple(targets.map(t => Changed(t.path, None, settings(t.path))))
            case AddressedV2(path, _, _: Subscribe) if settings.contains(path) => sender ! Changed(path, None, settings(path))
            case AddressedV2(path, _, Read) if settings.contains(path) => sender ! ReadResponse(path, settings(path))
            case AddressedV2(path, _, Read) => sender ! ReadResponse(path, VariableValue(0)(ValueType.IntValueType))
            case EventSubscription.Subscribe(_) => Incremental(logged).foreach(sender ! _)
            case query: EventQuery => sender ! EventQueryResult(query, List(logged).filter(query.criteria(_)), incomplete = false, None)
            case _ =>
          }
          TestActor.KeepRunning
        }
      })
      val certificateMonitor = (receiver: ActorRef) => Props(new Actor {
        receiver ! CertInstallStatus.Valid(DeviceCertificate)
        def receive: Receive = Actor.emptyBehavior
      })
      val dps = TestProbe() // the device provisioning service is not here: the attempt is recorded and assigns a hub
      val provisioning = new AzureProvisioningComponentBase {
        def provisionDevice(param: AzureProvisioningParameters)(implicit ec: ExecutionContext) = {
          dps.ref ! param
          Future.successful(AzureProvisionedData("dev-1", "hub.local"))
        }
      }
      val master = system.actorOf(Props(new CloudMasterActor(model.ref, certificateMonitor, provisioning,
        (incarnationId: String, observer: ActorRef, properties: AzureX509ConnectionProperties) =>
          CloudConnectionAdapter.props[RecordingConnection](properties, RecordingConnection.Factory, receiver =>
            MessageProcessorActor.props(receiver, new OneForOneMessageProcessor()(MessageType.Event, new EventMessageV1Serializer(incarnationId)), None, None, None),
            Some(observer)),
        _ => true, BaseElements.NetworkElement / NetworkElements.RemoteAccessElement / FunctionSubElements.ExtensionsElement, new AssociationServiceInterface(_), HttpURLConnectionClient, Future.never, None)), CloudMasterActor.DefaultName)
      val states = TestProbe()
      master ! SubscribeTransitionCallBack(states.ref)
      def reaches(state: MasterState): Unit = states.fishForMessage(20.seconds, state.toString) {
        case CurrentState(_, s) => s == state
        case Transition(_, _, to) => to == state
      }

      reaches(MasterState.Disabled)
      master.tell(ChangedMultiple(List(Changed(enabledPath, None, VariableValue(true)(ValueType.BooleanValueType)))), model.ref)
      reaches(MasterState.Idle)
      written(model, cloudPath / CloudElements.ConnectionStateElement, ConnectionState.Offline)

      master.tell(ChangedMultiple(List(Changed(cmdPath, None, VariableValue(Cmd.Start)(Cmd.ValueType)))), model.ref)
      val attempt = dps.expectMsgType[AzureProvisioningParameters](20.seconds)
      assertEquals(("dps.local", "scope", "dev-1"), (attempt.globalEndPoint, attempt.idScope, attempt.certificate.leafPublicCommonName))
      reaches(MasterState.Provisioning.Associating)

      // the user signs in through the master's authentication child; its token and the twin's device id token associate the device
      val user = TestProbe()
      system.actorSelection(s"/user/${CloudMasterActor.DefaultName}/Authentication").tell(Credentials("service", "service"), user.ref)
      user.expectMsgType[AuthenticationResult.Authenticated](30.seconds)
      reaches(MasterState.Active)
      written(model, cloudPath / CloudElements.ProvisioningElement / FunctionSubElements.StateElement, ProvisioningState.Provisioned)

      // online: the event log's event reaches the hub and its acknowledgement moves the offset
      written(model, cloudPath / CloudElements.EventIdOffsetElement, 1L)
      val sent = RecordingConnection.sent.toList.collect { case SerializedEventMessage(_, data, originals) if data.nonEmpty => originals.map(_.id.sequenceNumber) }
      assertEquals(s"the hub got $sent", List(1L), sent.flatten.distinct)
    } finally {
      TestKit.shutdownActorSystem(system)
      services.stop()
    }
  }
}
