package com.renvaro.controller.cloud

import java.io.{File, FileInputStream}
import java.nio.file.Files
import java.util.zip.GZIPInputStream

import akka.actor.FSM.{CurrentState, SubscribeTransitionCallBack, Transition}
import akka.actor.{Actor, Props}
import akka.testkit.TestProbe
import akka.util.Timeout
import com.renvaro.controller.cloud.CloudMasterActor.MasterState
import com.renvaro.controller.cloud.api.{DeviceId, MessageType}
import com.renvaro.controller.cloud.api.CloudConnection.{ConnectionStatus, ConnectionStatusChangeReason}
import com.renvaro.controller.cloud.api.services.AuthenticationServiceInterfaceBase.{AuthenticationResult, Credentials}
import com.renvaro.controller.cloud.certificate.FileBasedDeviceCertificateFactory
import com.renvaro.controller.common.histories.api.{DefaultSampleValues, SampleValues}
import com.renvaro.controller.common.histories.api.request.SamplesQuery
import com.renvaro.controller.common.histories.api.response.SamplesByTimestamp
import com.renvaro.controller.common.informationmodel.constants.cloud.CloudElements
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements, NetworkElements}
import com.renvaro.controller.common.informationmodel.events.Events
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor.{AllUnitModelsReady, EmptyConfig}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, ConnectionState, ProvisioningState}
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.logging.NopLogger
import com.valsavel.bpc.InstrumentModel
import com.valsavel.bpc.constants.BpcValues
import com.valsavel.bpc.cloud.BpcCloudConnectivityPrerequisitesChecks
import com.valsavel.stubs.cloud.{DeviceProvisioningStandIn, IoTHubStandIn}
import org.apache.commons.io.FileUtils
import org.joda.time.{DateTime, Duration}
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.io.Source

class CloudMasterActorTest {

  private[this] val cloudPath = BaseElements.NetworkElement / NetworkElements.RemoteAccessElement / FunctionSubElements.ExtensionsElement / CloudElements.CloudElement
  private[this] val provisioningPath = cloudPath / CloudElements.ProvisioningElement

  @Test def enabledMasterIsProvisionedAssociatedAndSendsEventsAndStatusToTheHub(): Unit = {
    val services = new CloudServicesStandIn(18444)
    val model = new InstrumentModel("CloudMasterActorTest")
    import model.{loggerFactory, system}
    val dir = Files.createTempDirectory("cloud").toFile
    val deviceId = DeviceId.fromSystemId("system-1").value
    try {
      model.eventLog.eventLogActor ! AllUnitModelsReady(EmptyConfig) // as the start's unit models starter does
      // the system's ids, and the cloud's settings as the installation gives them
      model.write(BaseElements.IdElement.toPath, "system-1")
      model.write(BaseElements.IncarnationIdElement.toPath, "incarnation-1")
      model.write(provisioningPath / CloudElements.GlobalEndPointElement, "dps.local")
      model.write(provisioningPath / CloudElements.IdScopeElement, "scope")
      model.write(cloudPath / CloudElements.AssociationServiceBaseUriElement, services.baseUri + "/api/v1/association")
      model.write(cloudPath / CloudElements.AuthenticationServiceBaseUriElement, services.baseUri)
      model.write(cloudPath / CloudElements.AuthenticationElement / CloudElements.OAuthClientIdElement, "bpc-device")
      model.write(cloudPath / CloudElements.AuthenticationElement / CloudElements.OAuthClientSecretElement, "bpc-device-secret")
      model.write(cloudPath / CloudElements.UpdateIntervalElement, Duration.standardSeconds(1))
      // the device certificate for the system id, as the certificate monitor finds it
      CertificateStateMonitorActorTest.install(new File(dir, "leaf.pem"), new File(dir, "leaf.key"), "system-1", "device-bound-key")
      sys.props("com.valsavel.stubs.cloud.hubDirectory") = new File(dir, "hub").getPath
      // the history service's part: the samples taken since the query's start (one of the sequence number, from the model)
      @volatile var samples = Vector.empty[SampleValues]
      val history = system.actorOf(Props(new Actor {
        def receive = { case query: SamplesQuery => sender() ! SamplesByTimestamp(samples.filterNot(_.timestamp.isBefore(query.from)), incomplete = false) }
      }))
      // as the program joins it, with the stand-ins of the device provisioning service and the hub
      val master = system.actorOf(CloudMasterActor.propsV3(model.root,
        FileBasedDeviceCertificateFactory(new File(dir, "leaf.pem"), new File(dir, "leaf.key"), new File(dir, "signers.pem"), "device-bound-key", "BC"),
        new DeviceProvisioningStandIn, BpcValues, new BpcCloudConnectivityPrerequisitesChecks(model.root, Timeout(5.seconds), NopLogger),
        historyActorFuture = Future.successful(history), connectionFactory = new IoTHubStandIn), CloudMasterActor.DefaultName)
      val states = TestProbe()
      master ! SubscribeTransitionCallBack(states.ref)
      def reaches(state: MasterState): Unit = states.fishForMessage(20.seconds, state.toString) {
        case CurrentState(_, s) => s == state
        case Transition(_, _, to) => to == state
      }

      reaches(MasterState.Disabled)
      model.write(cloudPath / FunctionSubElements.EnabledElement, true)
      reaches(MasterState.Idle)
      model.eventLog.eventSink(Events.operationalReadinessBad("Unit", "Pump", Path("Unit1/Pump").canonicalized, None))
      model.write(provisioningPath / FunctionSubElements.CmdElement, Cmd.Start)(Cmd.ValueType)
      reaches(MasterState.Provisioning.Associating)
      // registered under the certificate's name at the model's endpoint
      assertEquals((deviceId, "dps.local"), (model.read(cloudPath / CloudElements.DeviceIdElement), model.read(cloudPath / CloudElements.IoTHubURLElement)))

      // the user signs in through the master's authentication child; its token and the twin's device id token associate the device
      val user = TestProbe()
      system.actorSelection(s"/user/${CloudMasterActor.DefaultName}/Authentication").tell(Credentials("service", "service"), user.ref)
      user.expectMsgType[AuthenticationResult.Authenticated](30.seconds)
      reaches(MasterState.Active)
      assertEquals(ProvisioningState.Provisioned, model.read(provisioningPath / FunctionSubElements.StateElement))

      // online: the event logged and a sample taken since the cloud was enabled and the model's status reach the hub, as the serializers make them (gzipped JSON)
      samples :+= DefaultSampleValues(DateTime.now, Map((cloudPath / CloudElements.SequenceNumberElement).canonicalized -> VariableValue(7)(IntValueType)))
      def sent(messageType: MessageType[_]): Seq[String] = Option(new File(dir, "hub/" + deviceId).listFiles).toSeq.flatten
        .filter(_.getName.endsWith("-" + messageType.name))
        .map(file => Source.fromInputStream(new GZIPInputStream(new FileInputStream(file)), "UTF-8").mkString)
      assertTrue(model.await(Seq(MessageType.Event, MessageType.StatusSnapshot, MessageType.HistoryTrackSegments).forall(sent(_).nonEmpty)))
      assertTrue(sent(MessageType.Event).exists(_.contains("Unit1/Pump")) && sent(MessageType.StatusSnapshot).head.contains("incarnation-1"))
      assertTrue(sent(MessageType.HistoryTrackSegments).head.contains("SequenceNumber"))
      // the hub's acknowledgements move the offsets
      assertTrue(model.await(model.read(cloudPath / CloudElements.EventIdOffsetElement) != 0L && model.read(cloudPath / CloudElements.HistoryOffsetElement) != null))

      // the hub drops the connection (no SDK retry left): the adapter goes offline, then reconnects by itself
      system.actorSelection(s"/user/${CloudMasterActor.DefaultName}/${CloudMasterActor.CloudConnectionActorName}") ! ConnectionStatus.Disconnected(ConnectionStatusChangeReason.ConnectionNetworkBad("lost"))
      assertTrue(model.await(model.read(cloudPath / CloudElements.ConnectionStateElement) == ConnectionState.Offline))
      assertTrue(model.await(model.read(cloudPath / CloudElements.ConnectionStateElement) == ConnectionState.Online))
    } finally {
      model.shutdown()
      services.stop()
      FileUtils.deleteDirectory(dir)
    }
  }

  @Test def historyBatchOfOnlyDeletedPathsIsPassedOver(): Unit = {
    val model = new InstrumentModel("EAIHistoryWatcherTest")
    import model.system
    try {
      // the offset and interval as the master writes them before it starts the watcher
      model.write(cloudPath / CloudElements.HistoryOffsetElement, new DateTime(0L))
      model.write(cloudPath / CloudElements.UpdateIntervalElement, Duration.standardSeconds(1))
      val history = TestProbe()
      system.actorOf(EAIHistoryWatcherActor.props(model.root, history.ref, TestProbe().ref, cloudPath))
      // a batch whose only samples belong to a path that no longer exists: nothing is sent
      val sampled = history.expectMsgType[SamplesQuery](10.seconds).from.plusSeconds(1)
      history.reply(SamplesByTimestamp(Vector(DefaultSampleValues(sampled, Map(Path("Unit1/Gone").canonicalized -> VariableValue(7)(IntValueType)))), incomplete = false))
      // the next query starts after that batch instead of asking for it again
      assertTrue(history.expectMsgType[SamplesQuery](10.seconds).from.isAfter(sampled))
    } finally model.shutdown()
  }
}
