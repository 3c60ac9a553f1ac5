package com.renvaro.controller.cloud

import java.io.{File, FileInputStream}
import java.nio.file.Files
import java.util.zip.GZIPInputStream

import akka.actor.FSM.{CurrentState, SubscribeTransitionCallBack, Transition}
import akka.actor.{ActorRef, ActorSystem}
import akka.testkit.{TestActor, TestKit, TestProbe}
import akka.util.Timeout
import com.renvaro.controller.cloud.CloudMasterActor.MasterState
import com.renvaro.controller.cloud.api.{DeviceId, MessageType}
import com.renvaro.controller.cloud.api.services.AuthenticationServiceInterfaceBase.{AuthenticationResult, Credentials}
import com.renvaro.controller.cloud.certificate.FileBasedDeviceCertificateFactory
import com.renvaro.controller.common.informationmodel.constants.cloud.CloudElements
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements, NetworkElements}
import com.renvaro.controller.common.informationmodel.events.subscription.Update.Incremental
import com.renvaro.controller.common.informationmodel.events.subscription.{Message => EventSubscription}
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, ConnectionState, EventVisibility, ProvisioningState}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.logging.{Logger, LoggerFactory, NopLogger}
import com.valsavel.bpc.constants.BpcValues
import com.valsavel.bpc.cloud.BpcCloudConnectivityPrerequisitesChecks
import com.valsavel.stubs.cloud.{DeviceProvisioningStandIn, IoTHubStandIn}
import org.apache.commons.io.FileUtils
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._
import scala.io.Source

class CloudMasterActorTest {

  private[this] val cloudPath = BaseElements.NetworkElement / NetworkElements.RemoteAccessElement / FunctionSubElements.ExtensionsElement / CloudElements.CloudElement
  private[this] val enabledPath = cloudPath / FunctionSubElements.EnabledElement
  private[this] val cmdPath = cloudPath / CloudElements.ProvisioningElement / FunctionSubElements.CmdElement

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
    implicit val loggerFactory: LoggerFactory = new LoggerFactory { def apply(name: String): Logger = NopLogger }
    val dir = Files.createTempDirectory("cloud").toFile
    val deviceId = DeviceId.fromSystemId("system-1").value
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
        BaseElements.IncarnationIdElement.toPath -> VariableValue("incarnation-1")(ValueType.StringValueType),
        BaseElements.IdElement.toPath -> VariableValue("system-1")(ValueType.StringValueType))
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
      // the device certificate for the system id, as the certificate monitor finds it
      CertificateStateMonitorActorTest.install(new File(dir, "leaf.pem"), new File(dir, "leaf.key"), "system-1", "device-bound-key")
      sys.props("com.valsavel.stubs.cloud.hubDirectory") = new File(dir, "hub").getPath
      // as the program joins it, with the stand-ins of the device provisioning service and the hub
      val master = system.actorOf(CloudMasterActor.propsV3(model.ref,
        FileBasedDeviceCertificateFactory(new File(dir, "leaf.pem"), new File(dir, "leaf.key"), new File(dir, "signers.pem"), "device-bound-key", "BC"),
        new DeviceProvisioningStandIn, BpcValues, new BpcCloudConnectivityPrerequisitesChecks(model.ref, Timeout(5.seconds), NopLogger),
        connectionFactory = new IoTHubStandIn), CloudMasterActor.DefaultName)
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
      // registered under the certificate's name at the model's endpoint
      written(model, cloudPath / CloudElements.DeviceIdElement, deviceId)
      written(model, cloudPath / CloudElements.IoTHubURLElement, "dps.local")
      reaches(MasterState.Provisioning.Associating)

      // the user signs in through the master's authentication child; its token and the twin's device id token associate the device
      val user = TestProbe()
      system.actorSelection(s"/user/${CloudMasterActor.DefaultName}/Authentication").tell(Credentials("service", "service"), user.ref)
      user.expectMsgType[AuthenticationResult.Authenticated](30.seconds)
      reaches(MasterState.Active)
      written(model, cloudPath / CloudElements.ProvisioningElement / FunctionSubElements.StateElement, ProvisioningState.Provisioned)

      // online: the event log's event reaches the hub and its acknowledgement moves the offset
      written(model, cloudPath / CloudElements.EventIdOffsetElement, 1L)
      val sent = new File(dir, "hub/" + deviceId).listFiles.filter(_.getName.endsWith("-" + MessageType.Event.name))
      assertEquals(1, sent.length)
      // the hub got the event as the serializer makes it: gzipped JSON
      assertTrue(Source.fromInputStream(new GZIPInputStream(new FileInputStream(sent.head)), "UTF-8").mkString.contains("Valid certificate present."))
    } finally {
      TestKit.shutdownActorSystem(system)
      services.stop()
      FileUtils.deleteDirectory(dir)
    }
  }
}
