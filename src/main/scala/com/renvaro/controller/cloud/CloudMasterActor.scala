package com.renvaro.controller.cloud

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.cloud.api.certificate.CertificateFactory
import com.renvaro.controller.cloud.api.{CloudActorConstants, EAIStatusPatch, EAIStatusSnapshot}
import com.renvaro.controller.cloud.api.azure.{AzureProvisioningComponentBase, AzureX509ConnectionProperties}
import com.renvaro.controller.cloud.api.MessageType
import com.renvaro.controller.cloud.api.serialization.MessageSerializer
import com.renvaro.controller.cloud.api.services.AssociationServiceInterfaceBase
import com.renvaro.controller.cloud.azure.AzureX509ConnectionFactory
import com.renvaro.controller.cloud.serialization._
import com.renvaro.controller.cloud.services.AssociationServiceInterface
import com.renvaro.controller.common.informationmodel.IMRegistry
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements, NetworkElements}
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.utils.http.{HttpClient, HttpURLConnectionClient}

import scala.concurrent.{Future, Promise}
import scala.concurrent.duration._

object CloudMasterActor extends CloudActorConstants {
    private[cloud] val CloudConnectionActorName = "CloudConnection"
    val DefaultName = CloudMaster.Name
    private val ProvisioningTimeoutLimit = 5.minutes

    // creates the certificate state monitor props for a given receiver
    final type MonitorPropsFactoryV2 = ActorRef => Props

    /**
     * The default history future comes from a promise nobody completes, so it never resolves
     * unless a caller supplies one. The default filter accepts every path. Without a checker this
     * yields None, unlike propsV3.
     */
    def propsV2(informationModel: ActorRef,
                certificateFactory:CertificateFactory[_],
                provisioningComponent:AzureProvisioningComponentBase,
                valueTypeRegistry:IMRegistry,
                filter: CanonicalPath=>Boolean = _=>true,
                basePath: Path = BaseElements.NetworkElement / NetworkElements.RemoteAccessElement / FunctionSubElements.ExtensionsElement,
                systemIdPath: Path = BaseElements.IdElement.toPath,
                associationServiceInterfaceFactory : (String) => AssociationServiceInterfaceBase = baseUri => new AssociationServiceInterface(baseUri),
                client:HttpClient = HttpURLConnectionClient,
                historyActorFuture: Future[ActorRef] = Promise[ActorRef]().future,
                checkerOpt : Option[api.prerequisites.CloudConnectivityPrerequisitesChecks] = None): Props = {

        // The monitor props are deferred until the receiver ref is known; the system id is read at
        // systemIdPath.
        val certificateMonitorProps = (receiver:ActorRef) => CertificateStateMonitorActor.propsV2(receiver, certificateFactory, informationModel, systemIdPath)

        val snapshotMessageSerializer : MessageSerializer[EAIStatusSnapshot] = new StatusSnapshotMessageV1Serializer(valueTypeRegistry)
        val patchMessageSerializer : MessageSerializer[EAIStatusPatch] = new StatusPatchMessageV1Serializer(valueTypeRegistry)
        val historyMessageSerializer = new HistorySampleSerializer(valueTypeRegistry)

        // These processors are built once per props call and shared by every connection the
        // factory below creates, so they must tolerate reuse across connections.
        val snapshotProcessor = new OneForOneMessageProcessor()(MessageType.StatusSnapshot, snapshotMessageSerializer)
        val patchProcessor = new OneForOneMessageProcessor()(MessageType.StatusPatch, patchMessageSerializer)
        val historyProcessor = new OneForOneMessageProcessor()(MessageType.HistoryTrackSegments, historyMessageSerializer)

        // Akka evaluates this creator each time the actor is created or restarted, but the
        // captured serializers and processors stay the same instances.
        Props(
            new CloudMasterActor(informationModel
                ,certificateMonitorProps
                ,provisioningComponent
                ,(incarnationId: String, connectionStateObserver: ActorRef, parm : AzureX509ConnectionProperties) => CloudConnectionAdapter.props(parm, new AzureX509ConnectionFactory, receiver => {
                    // Only the event serializer depends on the incarnation id, so the event
                    // processor is rebuilt for each connection while the others are reused.
                    val eventMessageSerializer = new EventMessageV1Serializer(incarnationId)
                    val eventProcessor = new OneForOneMessageProcessor()(MessageType.Event, eventMessageSerializer)
                    // The event processor is always present; snapshot, patch and history are
                    // passed as optional and are always set here.
                    MessageProcessorActor.props(receiver, eventProcessor, Some(snapshotProcessor), Some(patchProcessor), Some(historyProcessor))
                }
                    ,Some(connectionStateObserver))
                ,filter
                ,basePath
                ,associationServiceInterfaceFactory
                ,client
                ,historyActorFuture
                ,checkerOpt
        ) )
    }

    /**
     * Same wiring as propsV2, except the prerequisites checker is mandatory and always passed on
     * as Some. The default history future never completes unless one is supplied.
     */
    def propsV3(informationModel: ActorRef,
                certificateFactory:CertificateFactory[_],
                provisioningComponent:AzureProvisioningComponentBase,
                valueTypeRegistry:IMRegistry,
                prerequisitesChecker: api.prerequisites.CloudConnectivityPrerequisitesChecks,
                filter: CanonicalPath=>Boolean = _=>true,
                basePath: Path = BaseElements.NetworkElement / NetworkElements.RemoteAccessElement / FunctionSubElements.ExtensionsElement,
                systemIdPath: Path = BaseElements.IdElement.toPath,
                associationServiceInterfaceFactory : (String) => AssociationServiceInterfaceBase = baseUri => new AssociationServiceInterface(baseUri),
                client:HttpClient = HttpURLConnectionClient,
                historyActorFuture: Future[ActorRef] = Promise[ActorRef]().future): Props = {

        val certificateMonitorProps = (receiver:ActorRef) => CertificateStateMonitorActor.propsV2(receiver, certificateFactory, informationModel, systemIdPath)

        val snapshotMessageSerializer : MessageSerializer[EAIStatusSnapshot] = new StatusSnapshotMessageV1Serializer(valueTypeRegistry)
        val patchMessageSerializer : MessageSerializer[EAIStatusPatch] = new StatusPatchMessageV1Serializer(valueTypeRegistry)
        val historyMessageSerializer = new HistorySampleSerializer(valueTypeRegistry)

        // Shared by every connection created from these props, not rebuilt per incarnation.
        val snapshotProcessor = new OneForOneMessageProcessor()(MessageType.StatusSnapshot, snapshotMessageSerializer)
        val patchProcessor = new OneForOneMessageProcessor()(MessageType.StatusPatch, patchMessageSerializer)
        val historyProcessor = new OneForOneMessageProcessor()(MessageType.HistoryTrackSegments, historyMessageSerializer)

        Props(
            new CloudMasterActor(informationModel
                ,certificateMonitorProps
                ,provisioningComponent
                ,(incarnationId: String, connectionStateObserver: ActorRef, parm : AzureX509ConnectionProperties) => CloudConnectionAdapter.props(parm, new AzureX509ConnectionFactory, receiver => {
                    // Built per connection because the event serializer is keyed by this
                    // incarnation id.
                    val eventMessageSerializer = new EventMessageV1Serializer(incarnationId)
                    val eventProcessor = new OneForOneMessageProcessor()(MessageType.Event, eventMessageSerializer)
                    MessageProcessorActor.props(receiver, eventProcessor, Some(snapshotProcessor), Some(patchProcessor), Some(historyProcessor))
                }
                    ,Some(connectionStateObserver))
                ,filter
                ,basePath
                ,associationServiceInterfaceFactory
                ,client
                ,historyActorFuture
                ,Some(prerequisitesChecker)
            ) )
    }
}
