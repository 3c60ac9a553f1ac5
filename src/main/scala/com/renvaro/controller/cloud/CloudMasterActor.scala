/*
 * Runs cloud connectivity as an Akka FSM. It starts in Initialize and waits for two inputs: the
 * certificate monitor child must report a valid certificate, and subscribed information-model
 * changes must supply all twelve configuration fields. It then moves to Active, Idle or Disabled.
 * From Idle, a provisioning command asks the Azure provisioning component for a device ID and hub
 * URL, opens a connection adapter child and associates the device with a tenant once an auth token
 * and a device ID token are both held. In Active, three watcher children stream events, status
 * items and history while the adapter reports Online. The mutable stash and timer fields are
 * touched only from handlers. The companion object builds Props and wires in the serializers and
 * message processors.
 */
package com.renvaro.controller.cloud

import akka.actor.{ActorRef, Cancellable, FSM, Props, Status, Terminated}
import akka.pattern.pipe
import com.renvaro.controller.cloud.CertificateStateMonitorActor.CertInstallStatus
import com.renvaro.controller.cloud.CloudMasterActor.{Data, MasterMessage, MasterState, MonitorPropsFactoryV2, PerformAssociation, ProvisioningTimeout, ProvisioningTimeoutLimit}
import com.renvaro.controller.cloud.CloudMasterActor.Data.{CurrentData, Initializing}
import com.renvaro.controller.cloud.api.{AuthJwt, CloudActorConstants, CloudConnection, CloudConnectionFactory, EAIStatusPatch, EAIStatusSnapshot, MessageType, SerializedEventMessage}
import com.renvaro.controller.cloud.api.azure.{AzureProvisionedData, AzureProvisioningComponentBase, AzureProvisioningParameters, AzureX509ConnectionProperties}
import com.renvaro.controller.cloud.api.certificate.{Certificate, CertificateFactory}
import com.renvaro.controller.cloud.api.messages.CloudMasterActorApi
import com.renvaro.controller.cloud.api.prerequisites.CloudConnectivityPrerequisitesChecks
import com.renvaro.controller.cloud.api.property.DesiredProperty
import com.renvaro.controller.cloud.api.property.DesiredProperty.DeviceRegistrationStatusValues
import com.renvaro.controller.cloud.api.serialization.MessageSerializer
import com.renvaro.controller.cloud.api.services.AssociationServiceInterfaceBase
import com.renvaro.controller.cloud.api.services.AssociationServiceInterfaceBase.AssociationResult
import com.renvaro.controller.cloud.api.services.AuthenticationServiceInterfaceBase.AuthenticationResult
import com.renvaro.controller.cloud.azure.{AzureX509Connection, AzureX509ConnectionFactory}
import com.renvaro.controller.cloud.prerequisites.CloudPrerequisitesCheckActor
import com.renvaro.controller.cloud.serialization._
import com.renvaro.controller.cloud.services.{AssociationServiceInterface, AuthenticationServiceInterface}
import com.renvaro.controller.common.informationmodel.{IMRegistry, InformationModelComponent}
import com.renvaro.controller.common.informationmodel.auth.SystemSubjectId
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements, NetworkElements}
import com.renvaro.controller.common.informationmodel.constants.cloud.CloudElements.CloudElement
import com.renvaro.controller.common.informationmodel.events.{EventSink, Events}
import com.renvaro.controller.common.informationmodel.events.backends.ForwarderEventSinkComponent
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Changed, ChangedMultiple, PathNotFound, SessionData, SubscribeMultiple, Write, WriteResponse}
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path, PathResolving}
import com.renvaro.controller.common.informationmodel.symbollists.{CertificateState, Cmd, ConnectionState, EventVisibility, ProvisioningState}
import com.renvaro.controller.common.informationmodel.variables.{ValidationReport, ValueOnly, ValueType, VariableValue}
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.http.{HttpClient, HttpURLConnectionClient}
import com.renvaro.controller.utils.informationmodel.waitForGoodQuality
import com.renvaro.controller.utils.logging.Logger
import org.joda.time.DateTime

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

/**
 * CloudMasterActor actor is a main supervisor for the whole cloud connectivity functionality.
 * Class is responsible for orchestrating the connectivity to the cloud.
 *
 * Dealing with [[CloudMasterActor.MasterState]] in case of [[CloudMasterActor.MasterState.Provisioning]] encode stages in [[CloudMasterActor.Data]]
 */
final class CloudMasterActor private[cloud] (informationModel: ActorRef,
                                             certificateMonitorPropsFactory: MonitorPropsFactoryV2,
                                             provisioningComponent: AzureProvisioningComponentBase,
                                             cloudConnectionAdapter: (String, ActorRef, AzureX509ConnectionProperties) => Props,
                                             filter: CanonicalPath => Boolean,
                                             val basePath: Path = Path.empty,
                                             associationServiceInterfaceFactory: String => AssociationServiceInterfaceBase,
                                             client: HttpClient,
                                             historyActorF: Future[ActorRef] = Future.never,
                                             checkerOpt: Option[CloudConnectivityPrerequisitesChecks]
                                            ) extends FSM[MasterState, Data]
                                              with AkkaLogging
                                              with PathResolving
                                              with InformationModelComponent
                                              with ForwarderEventSinkComponent {

  /**
   * Implicit sink in scope for the certificate events that emitCertificateEvents submits.
   */
  implicit val eventSink: EventSink = ForwarderEventSink()
  /**
   * The same actor as the informationModel constructor argument, published as a public member.
   */
  val informationModelRoot: ActorRef = informationModel
  /**
   * Resolved once when the actor is constructed. Paths, the items watcher and the history watcher
   * are all rooted at this path.
   */
  private[this] val CloudPath: Path = resolvePath(CloudElement)

  import CloudMasterActor._
  import CloudMasterActor.Data.{CurrentData, Initializing}

  /**
   * Because Paths is an object, its members are stable identifiers. Patterns such as
   * WriteResponse(Paths.DeviceIdPath, ...) in whenUnhandled therefore compare by equality instead
   * of binding a fresh variable.
   */
  private[this] object Paths extends DefaultCloudPaths(CloudPath)

  //
  // Logging helpers
  //
  private[this] def logPathNotFound(message: String, lastFound: Path): State = {
    logger.error(s"Failed to write $message to infomodel. Variable not found, last found path $lastFound")
    stay()
  }

  /**
   * Only a report other than Accepted is logged. The state is kept either way.
   */
  private[this] def logValidationReport(message: String, validation: ValidationReport): State = {
    if (validation != ValidationReport.Accepted)
      logger.error(s"Failed to write $message to infomodel. The write validation report was '$validation'")
    stay()
  }

  //
  // Behavior helpers
  //
  private[this] def openCloudConnection(deviceId: String, iotHubUrl: String, certificate: Certificate): Future[ActorRef] = {
    import context.dispatcher
    // Returns a future that completes once the adapter child exists. It fails if the incarnation
    // ID cannot be read.
    logger.debug("Open cloud connection adapter.")
    // Any earlier adapter child is stopped first, because the new one is created under the same
    // child name.
    context.child(CloudConnectionActorName).foreach(actor => actorSystem.stop(actor))
    val x509ConnectionConfiguration = AzureX509ConnectionProperties(certificate, iotHubUrl, deviceId)
    val adapterCreated = Promise[ActorRef]()
    // This callback runs on a dispatcher thread, outside the actor. So it does not create the
    // child itself. It sends CreateConnectionAdapter to self, and whenUnhandled calls
    // context.actorOf inside normal message processing.
    waitForGoodQuality[String](informationModel, BaseElements.IncarnationIdElement.toPath)(context.dispatcher, context.system, ValueType.StringValueType).onComplete {
      case Success(incarnationId) =>
        // The incarnation ID becomes part of the adapter props; propsV2 and propsV3 use it to
        // build the event serializer.
        val connectionAdapterProps = cloudConnectionAdapter(incarnationId, self, x509ConnectionConfiguration)
        self ! CreateConnectionAdapter(connectionAdapterProps, adapterCreated)
      case Failure(ex) =>
        // Failure to read the incarnation ID fails the returned future directly, and no adapter is
        // requested.
        adapterCreated.failure(ex)
    }
    adapterCreated.future
  }

  /**
   * Used when the twin reports NotRegistered. It stops all transmission, including the adapter,
   * and writes defaults back to the information model.
   */
  private[this] def closeCloudConnection(): Unit = {
    // Every write carries the default system session and the subject ID of that session.
    def writeValue[T: ValueType](path: Path, value: T): Unit = {
      informationModel ! AddressedV2(path, SessionData.defaultSystem, Write(VariableValue(value)(implicitly[ValueType[T]], SessionData.defaultSystem.subjectId)))
    }

    // Runs before the resets, so no watcher is still sending when the offsets go back to zero.
    stopDataTransmission()
    writeValue(Paths.EnabledPath, false)(ValueType.BooleanValueType)
    // After these writes the variables read as disabled, NotProvisioned, empty URL, sequence 0,
    // history offset at the epoch and event offset 0.
    writeValue(Paths.ProvisioningStatePath, ProvisioningState.NotProvisioned)(ProvisioningState.ValueType)
    writeValue(Paths.IoTHubURLPath, "")(ValueType.StringValueType)
    writeValue(Paths.SequenceNumberPath, 0)(ValueType.IntValueType)
    writeValue(Paths.HistoryOffsetPath, new DateTime(0L))(ValueType.DateTimeValueType)
    writeValue(Paths.EventIdOffsetPath, 0L)(ValueType.LongValueType)
  }

  /**
   * Starts the three watcher children. Any child that is still alive under its name is watched
   * instead of created.
   */
  private[this] def startDataTransmission(): Unit = {
    // context.stop is asynchronous, and a child name stays taken until that child terminates. An
    // old child is therefore only watched. Its Terminated message reaches the Active handler,
    // which calls this method again once the name is free.
    def startOrWatchTillDeath(name: String)(f: => Unit): Unit = {
      context.child(name).fold[Unit] {
        f
      } { case oldActor =>
        logger.debug(s"Waiting till the previous information model observer [$name] actor is stopped.")
        context.watch(oldActor)
      }
    }

    startOrWatchTillDeath(EAIEventWatcherWithGapProtectionActor.Name)(startEventTransmission())
    startOrWatchTillDeath(EAIItemsWatcherActor.Name)(startStatusDataTransmission())
    startOrWatchTillDeath(EAIHistoryWatcherActor.Name)(startHistoryTransmission())
  }

  /**
   * With killConnection false, the watchers stop but the adapter child stays. The Active Offline
   * handler uses this so the same adapter can later report Online and restart transmission.
   */
  private[this] def stopDataTransmission(killConnection : Boolean = true): Unit = {
    logger.debug("Stopping the data transfer to the cloud ...")
    // The watchers are stopped before the adapter, so none of them is left holding a dead adapter
    // reference.
    context.child(EAIEventWatcherWithGapProtectionActor.Name).foreach(context.stop)
    context.child(EAIItemsWatcherActor.Name).foreach(context.stop)
    context.child(EAIHistoryWatcherActor.Name).foreach(context.stop)
    if(killConnection) {
      context.child(CloudConnectionActorName).foreach(context.stop)
    }
  }

  private[this] def startEventTransmission(): Unit = {
    logger.info("Starting event transmission")
    // Each watcher needs the adapter child as its target. Without the adapter only an error is
    // logged and no watcher starts.
    context.child(CloudConnectionActorName).fold(logger.error("Cloud connection adapter is not found, could not start the event transfer!")) { case connAdapter =>
      // The event watcher gets the event-offset path and the enabled path as well as the adapter.
      context.actorOf(
        EAIEventWatcherWithGapProtectionActor.props(informationModel, connAdapter, Paths.EventIdOffsetPath, Paths.EnabledPath),
        EAIEventWatcherWithGapProtectionActor.Name
      )
    }
  }

  private[this] def startStatusDataTransmission(): Unit = {
    logger.info("Starting statusdata transmission")
    context.child(CloudConnectionActorName).fold(logger.error("Cloud connection adapter is not found, could not start the status data transfer!")) { case connAdapter =>
      // The watch lets a stopped items watcher trigger Terminated in Active, where transmission is
      // restarted if the connection is still online.
      context.watch(context.actorOf(
        EAIItemsWatcherActor.props(informationModel, connAdapter, filter, CloudPath),
        EAIItemsWatcherActor.Name
      ))
    }
  }

  private[this] def startHistoryTransmission(): Unit = {
    logger.info("Starting history transmission")
    import context.dispatcher
    // The body runs only after historyActorF completes. With the never-completing defaults in the
    // constructor, in propsV2 and in propsV3, no history watcher is ever created.
    historyActorF.map { historyActorRef =>
      context.child(CloudConnectionActorName).fold(logger.error("Cloud connection adapter is not found, could not start the status data transfer!")) { case connAdapter =>
        context.watch(context.actorOf(
          EAIHistoryWatcherActor.props(informationModel, historyActorRef, connAdapter, CloudPath),
          EAIHistoryWatcherActor.Name
        ))
      }
    }
  }

  //
  // Data helpers
  //
  private[this] def updateProvisioningResult(deviceId: String, iotHubUrl: String, data: CurrentData): CurrentData = {
    // Writes the device ID and hub URL returned by provisioning to the information model, and
    // copies them into the data used for the connection.
    logger.info(s"Provisioning succeed: {$deviceId, $iotHubUrl}")
    informationModel ! AddressedV2(Paths.DeviceIdPath, SessionData.defaultSystem, Write(VariableValue(deviceId)(ValueType.StringValueType)))
    informationModel ! AddressedV2(Paths.IoTHubURLPath, SessionData.defaultSystem, Write(VariableValue(iotHubUrl)(ValueType.StringValueType)))
    data.copy(deviceId = deviceId, iotHubURL = iotHubUrl)
  }

  private[this] def updateProvisioningSuccess(data: CurrentData): CurrentData = {
    // Sets only the provisioning state. The connection state is written separately by the
    // transition handlers.
    informationModel ! AddressedV2(Paths.ProvisioningStatePath, SessionData.defaultSystem, Write(VariableValue(ProvisioningState.Provisioned)(ProvisioningState.ValueType)))
    data.copy(provisioningState = ProvisioningState.Provisioned)
  }

  private[this] def handleProvisioningFailed(data: CurrentData, ex: Option[Throwable] = None): CurrentData = {
    // The exception is optional. The invalid-parameter path in Idle calls this without one and
    // logs its own message.
    ex.foreach(ex => logger.error("Provisioning failed!", ex))
    writeProvisioningFailed()
    data.copy(provisioningState = ProvisioningState.Failed)
  }

  //
  // Event helpers
  //
  private[this] def writeProvisioningFailed(failedState: ProvisioningState.Symbol = ProvisioningState.Failed): Unit = {
    // Defaults to Failed; the NotAuthorized association result passes FailedNotAuthorized. Either
    // way the connection state is also forced to Disabled.
    informationModel ! AddressedV2(Paths.ProvisioningStatePath, SessionData.defaultSystem, Write(VariableValue(failedState)(ProvisioningState.ValueType)))
    writeConnectionState(ConnectionState.Disabled)
  }

  private[this] def writeEnabled(enabled: Boolean): Unit = {
    informationModel ! AddressedV2(Paths.EnabledPath, SessionData.defaultSystem, Write(VariableValue(enabled)(ValueType.BooleanValueType)))
  }

  private[this] def writeCertificateState(state: CertificateState.Symbol): Unit = {
    informationModel ! AddressedV2(Paths.CertificateStatePath, SessionData.defaultSystem, Write(VariableValue(state)(CertificateState.ValueType)))
  }

  private[this] def writeCommonNameToInfomodel(certificate: Certificate): Unit = {
    // The device ID variable is filled from the leaf certificate's common name when a valid
    // certificate arrives. Provisioning later overwrites it in updateProvisioningResult.
    informationModel ! AddressedV2(Paths.DeviceIdPath, SessionData.defaultSystem, Write(VariableValue(certificate.leafPublicCommonName)(ValueType.StringValueType, SessionData.defaultSystem.subjectId)))
  }

  private[this] def writeConnectionState(state: ConnectionState.Symbol): Unit = {
    informationModel ! AddressedV2(Paths.ConnectionStatePath, SessionData.defaultSystem, Write(VariableValue(state)(ConnectionState.ValueType, SessionData.defaultSystem.subjectId)))
  }

  /**
   * Maps the enabled and online flags to a state. For example, enabled with isOnline false gives
   * Offline, and not enabled gives Disabled whatever the online flag says.
   */
  private[this] def updateConnectionState(data: Data): Unit = (data.isEnabled, data.isOnline) match {
    case (true, true) => writeConnectionState(ConnectionState.Online)
    case (true, false) => writeConnectionState(ConnectionState.Offline)
    case (false, _) => writeConnectionState(ConnectionState.Disabled)
  }

  //
  // FSM helpers
  //
  private[this] def goToInitialize(data: CurrentData): FSM.State[MasterState, Data] = {
    // Skips the writes when the state is already NotProvisioned, to avoid redundant
    // information-model writes.
    if (data.provisioningState != ProvisioningState.NotProvisioned) {
      informationModel ! AddressedV2(Paths.ProvisioningStatePath, SessionData.defaultSystem, Write(VariableValue(ProvisioningState.NotProvisioned)(ProvisioningState.ValueType)))
      informationModel ! AddressedV2(Paths.IoTHubURLPath, SessionData.defaultSystem, Write(VariableValue("")(ValueType.StringValueType)))
    }
    // Only certificateOpt is cleared. The URL is set to Some("") and the state to NotProvisioned,
    // so every other field stays defined. The next valid certificate alone makes isInitialized
    // true again and lets gotoNextWith leave Initialize.
    goto(MasterState.Initialize) using data.toInitializing.copy(
      certificateOpt = None,
      iotHubURLOpt = Some(""),
      provisioningStateOpt = Some(ProvisioningState.NotProvisioned)
    )
  }

  /**
   * Stays in Initialize, keeping the partial data, until fold finds all twelve fields defined. It
   * then builds CurrentData and picks the next state.
   */
  private[this] def gotoNextWith(data: Initializing): State = data.fold({
    stay() using data
  })(initializedData => {

    // The check is needed because re-initialization after a lost certificate runs this path again,
    // and the auth child already exists under that name.
    if (context.child(CloudActorConstants.CloudMaster.Children.Auth).isEmpty) {
      context.actorOf(AuthenticationServiceInterfaceActor.props(
        new AuthenticationServiceInterface(
          initializedData.authenticationServiceBaseUri,
          initializedData.oAuthClientSecret,
          initializedData.oAuthClientId
        )), CloudActorConstants.CloudMaster.Children.Auth)
    }

    //replay the messages stashed during initialization
    initializationStash.foreach(self ! _)
    // The stash is a Set, so repeated StartProvisioning requests during initialization are
    // replayed once. They are queued behind this transition and are handled in the new state.
    initializationStash = Set.empty

    // Example: Provisioned, a URL and device ID that are not blank, and enabled true gives Active.
    // Provisioned but disabled gives Disabled. NotProvisioned and enabled gives Idle.
    val hasBeenProvisioned = initializedData.provisioningState == ProvisioningState.Provisioned && initializedData.iotHubURL.trim.nonEmpty && initializedData.deviceId.trim.nonEmpty && initializedData.enabled
    val nextState =
      if (hasBeenProvisioned) MasterState.Active
      else if (initializedData.enabled) MasterState.Idle
      else MasterState.Disabled

    // A fresh CurrentData has isOnline false, so this writes Offline when enabled and Disabled
    // otherwise.
    updateConnectionState(initializedData)

    logger.debug(s"Cloud connectivity is initialized (certificate is valid), transitioning to $nextState")
    goto(nextState) using initializedData
  })

  //
  // Actor lifecycle
  //
  override def preStart(): Unit = {
    super.preStart()
    // stateData is still the empty Initializing here. Its enabledOpt is None, so the initial
    // connection state written at the end of preStart is Disabled. The monitor receives self as
    // its receiver for CertInstallStatus messages.
    logger.debug("Starting the cloud connectivity backend ...")

    //Subscribe to variables
    informationModel ! SubscribeMultiple(Paths.subscribes)

    //Create the child-actors
    context.actorOf(certificateMonitorPropsFactory(self), "CertificateMonitor")
    //Send initial state
    updateConnectionState(stateData)
  }

  //sends an association request to self once both tokens are present
  private[this] def attemptAssociation(data: CurrentData): CurrentData = (data.authTokenOpt, data.deviceIdTokenOpt) match {
    // PerformAssociation is matched only in the Associating state. In any other state it reaches
    // the FSM's default unhandled handling.
    case (Some(at: AuthJwt), Some(dt: String)) =>
      self ! PerformAssociation(data.deviceId, at, dt)
      data
    // With one token missing, the data is returned unchanged. The token that arrives later
    // triggers another attempt.
    case (atO, dtO) =>
      logger.info("Attempted to associate device to tenant but required data is still " +
        s"incomplete (authToken=${atO.isDefined}, deviceIdToken=${dtO.isDefined}).")
      data
  }

  /**
   * Valid produces an event only when a common name is supplied. Valid without a name falls into
   * the silent last case.
   */
  private[this] def emitCertificateEvents(state: CertificateState.Symbol, commonName: Option[String] = None): Unit = (state, commonName) match {
    case (CertificateState.Valid, Some(cn)) => Events.validCertificatePresent(cn, subject = Some(SystemSubjectId.default), visibility = EventVisibility.Service).submit()
    case (CertificateState.Invalid, _) => Events.invalidCertificatePresent(subject = Some(SystemSubjectId.default), visibility = EventVisibility.Service).submit()
    case (CertificateState.NotPresent, _) => //NOOP
    case _ =>
  }

  /**
   * Reads nextStateData because it runs inside onTransition, where the data for the target state
   * is not yet in stateData.
   */
  private[this] def withCurrentData(action: CurrentData => Unit): Unit = nextStateData match {
    case data: CurrentData => action(data)
    case _ => ???
  }

  /**
   * Drops the auth token and clears enabled. The device ID token is kept in the data.
   */
  private def withDisabled(data: CurrentData): CurrentData =
    data.copy(authTokenOpt = None, enabled = false)

  /**
   * Holds the master messages received in Initialize. Only StartProvisioning is stashed, and
   * gotoNextWith replays it to self.
   */
  private[this] var initializationStash: Set[MasterMessage] = Set.empty

  /**
   * At most one provisioning timer is tracked. Idle cancels it before scheduling a new one.
   */
  private[this] var provisioningTimeoutTimer: Option[Cancellable] = None

  /**
   * Used by both Provisioning and Associating, so a stop or disable request aborts either phase.
   */
  private[this] val handleProvisioningStop: StateFunction = {
    case Event(MasterMessage.DisableConnection, _) =>
      goto(MasterState.Disabled)

    case Event(MasterMessage.StopProvisioning, _) =>
      goto(MasterState.Idle)
  }

  /**
   * Listed first in both provisioning states. When the timer fires, the attempt is marked failed
   * and the actor returns to Idle whatever phase it reached.
   */
  private[this] val handleProvisioningTimeout: StateFunction = {
    case Event(ProvisioningTimeout, _) =>
      logger.error("Device provisioning timed out. Going back to idle and waiting for new provisioning command")
      writeProvisioningFailed()
      goto(MasterState.Idle)
  }

  startWith(MasterState.Initialize, Data.Initializing())

  when(MasterState.Initialize) {
    // Records the certificate in the data and writes the certificate state, device ID and event
    // first. gotoNextWith may still stay if other fields are missing.
    case Event(CertInstallStatus.Valid(certificate), initializing: Initializing) =>
      writeCertificateState(CertificateState.Valid)
      writeCommonNameToInfomodel(certificate)
      emitCertificateEvents(CertificateState.Valid, Some(certificate.leafPublicCommonName))

      gotoNextWith(initializing.copy(certificateOpt = Some(certificate)))
    case Event(multiple: ChangedMultiple, initializing: Initializing) =>
      // Folds the batch of variable changes into the partial data. A Start command seen here is
      // sent back to self and then stashed by the next case.
      gotoNextWith(initializing.initializeWith(multiple, Paths, self, informationModel))
    case Event(MasterMessage.StartProvisioning, _) =>
      initializationStash = initializationStash + MasterMessage.StartProvisioning
      stay()
  }

  when(MasterState.Idle) {
    case Event(MasterMessage.DisableConnection, _) =>
      goto(MasterState.Disabled)

    // The guard skips an already provisioned device; such a StartProvisioning falls through to the
    // default unhandled handling.
    case Event(MasterMessage.StartProvisioning, data: CurrentData) if data.provisioningState != ProvisioningState.Provisioned =>
      // Both parameters must be non-empty. Otherwise the state is written as Failed and Idle is
      // kept.
      if (data.globalEndPoint.nonEmpty && data.idScope.nonEmpty) {
        logger.debug("Starting provisioning ...")
        // The future callback only sends messages to self. The result is handled inside the actor
        // in the Provisioning state, or in whenUnhandled if the state has changed by then.
        provisioningComponent.provisionDevice(AzureProvisioningParameters(data.globalEndPoint, data.idScope, data.certificate))(context.dispatcher).onComplete {
          case Success(provisionedData @ AzureProvisionedData(_, _)) =>
            self ! provisionedData
          case Failure(ex) =>
            self ! MasterMessage.ProvisioningFailed(ex)
        }(context.dispatcher)
        // A timer left from an earlier attempt is cancelled first. ProvisioningTimeout can still
        // arrive after provisioning has ended. whenUnhandled ignores it outside the provisioning states.
        provisioningTimeoutTimer.foreach(_.cancel())
        // The timeout fires after ProvisioningTimeoutLimit, five minutes, unless a later attempt
        // cancels it first.
        provisioningTimeoutTimer = Some(context.system.scheduler.scheduleOnce(ProvisioningTimeoutLimit, self, ProvisioningTimeout)(context.dispatcher, self))
        goto(MasterState.Provisioning)
      } else {
        logger.error(s"""Provisioning parameters invalid!\n(globalEndPoint: "${data.globalEndPoint}", idScope: "${data.idScope}")""")
        stay() using handleProvisioningFailed(data)
      }
  }

  when(MasterState.Disabled) {
    case Event(MasterMessage.EnableConnection, data: CurrentData) =>
      // Entering Active this way opens the cloud connection through the `_ -> Active` transition
      // handler.
      goto(if (data.provisioningState == ProvisioningState.Provisioned) MasterState.Active else MasterState.Idle)

    case Event(MasterMessage.StartProvisioning, data: CurrentData) if data.provisioningState != ProvisioningState.Provisioned =>
      // A StartProvisioning request re-enables the connection. The message is re-sent so that
      // Idle, entered just below, starts the actual provisioning.
      self ! MasterMessage.StartProvisioning
      // Writes enabled=true to the information model so the variable matches the data copied
      // below.
      informationModel ! AddressedV2(Paths.EnabledPath, SessionData.defaultSystem, Write(VariableValue(true)))
      goto(MasterState.Idle) using data.copy(enabled = true)
  }

  when(MasterState.Provisioning) (handleProvisioningTimeout orElse handleProvisioningStop orElse {
    case Event(provisioned: AzureProvisionedData, data: CurrentData) =>
      // The transition to Associating makes onTransition open the cloud connection with the new
      // device ID and hub URL.
      goto(MasterState.Provisioning.Associating) using updateProvisioningResult(provisioned.deviceId, provisioned.iotHubUrl, data)

    case Event(MasterMessage.ProvisioningFailed(ex), data: CurrentData) =>
      goto(MasterState.Idle) using handleProvisioningFailed(data, Some(ex))
  })

  when(MasterState.Provisioning.Associating) (handleProvisioningTimeout orElse handleProvisioningStop orElse {
    // The adapter reports Online after being opened in this phase. The flag decides whether
    // transmission starts upon reaching Active.
    case Event(CloudConnectionAdapter.CloudConnectionState.Online, data: CurrentData) =>
      writeConnectionState(ConnectionState.Online)
      stay() using data.copy(isOnline = true)

    case Event(PerformAssociation(deviceId, authToken, deviceIdToken), data: CurrentData) =>
      logger.info("Associating device to tenant...")
      // The association call is handed the IO dispatcher, so the HTTP client does not run on the
      // actor's dispatcher.
      implicit val ec: ExecutionContext = context.system.dispatchers.lookup(DispatcherKeys.IODispatcher)
      // pipeTo delivers the AssociationResult to self. A failed future arrives as Status.Failure,
      // which whenUnhandled logs.
      associationServiceInterfaceFactory(data.associationServiceBaseUri).associateDevice(deviceId, authToken, deviceIdToken)(client, ec) pipeTo self
      stay()

    case Event(CloudConnectionAdapter.CloudConnectionState.Offline, data: CurrentData) =>
      writeConnectionState(ConnectionState.Offline)
      stay() using data.copy(isOnline = false)

    case Event(AssociationResult.Success, data: CurrentData) =>
      // The Associating to Active transition starts transmission if the adapter is already online.
      // It does not open a second connection.
      goto(MasterState.Active) using updateProvisioningSuccess(data)

    case Event(AssociationResult.NotAuthorized, data: CurrentData) =>
      logger.info("Failed to associate the device with tenant: The user is not authorized to perform this action!")
      // NotAuthorized writes its own failure state and sets enabled to false, so a new attempt
      // first needs the connection enabled again.
      writeProvisioningFailed(ProvisioningState.FailedNotAuthorized)
      writeEnabled(false)
      goto(MasterState.Disabled) using withDisabled(data)

    case Event(AssociationResult.Failure(ex), data: CurrentData) =>
      logger.error("Device association failed. Going back to disabled and waiting for new provisioning command", ex)
      writeProvisioningFailed()
      writeEnabled(false)
      goto(MasterState.Disabled) using withDisabled(data)

    // Authentication Result
    case Event(AuthenticationResult.Authenticated(token), data: CurrentData) =>
      // Associating is the only state where a new auth token leads to an association attempt.
      // Elsewhere whenUnhandled only stores it.
      stay() using attemptAssociation(data.copy(authTokenOpt = Some(token)))

    //DesiredProperties
    case Event(DesiredProperty.DeviceIDToken(newValue), data: CurrentData) =>
      // The device ID token arrives as a desired property. Whichever of the two tokens arrives
      // second triggers PerformAssociation.
      stay() using attemptAssociation(data.copy(deviceIdTokenOpt = Some(newValue)))
  })

  when(MasterState.Active) {
    // Cloud Connection
    case Event(MasterMessage.DisableConnection, data: CurrentData) =>
      // isOnline is cleared so the connection-state handler in onTransition, entered below, does
      // not compute Online. The Active exit handler stops all transmission, including the adapter.
      goto(MasterState.Disabled) using data.copy(isOnline = false)

    case Event(CloudConnectionAdapter.CloudConnectionState.Online, data: CurrentData) =>
      writeConnectionState(ConnectionState.Online)
      // Each Online report restarts transmission. startDataTransmission skips watchers that still
      // exist and watches those that are stopping.
      startDataTransmission()
      stay() using data.copy(isOnline = true)

    case Event(CloudConnectionAdapter.CloudConnectionState.Offline, data: CurrentData) =>
      writeConnectionState(ConnectionState.Offline)
      // Only the watchers stop. The adapter is kept so it can report Online again.
      stopDataTransmission(killConnection = false)
      stay() using data.copy(isOnline = false)

    // Terminated comes from watched watchers, either stopped ones or old ones still shutting down.
    // Restarting only when online keeps an Offline adapter from gaining watchers.
    case Event(Terminated(_), data: CurrentData) =>
      if (data.isOnline)
        startDataTransmission()
      stay()

    // DesiredProperties
    case Event(DesiredProperty.DeviceRegistrationStatus(newValue), data: CurrentData) =>
      logger.debug(s"Desired property DeviceRegistrationStatus changed to new value '$newValue'")
      newValue match {
        case DeviceRegistrationStatusValues.Registered =>
          stay()
        case DeviceRegistrationStatusValues.NotRegistered =>
          logger.info("Received DeviceRegistrationStatus twin property value 'NotRegistered', stopping cloud data transmission!")
          // closeCloudConnection writes the reset values to the information model, and the data
          // below is reset to match, so a later enable goes to Idle rather than Active.
          closeCloudConnection()

          goto(MasterState.Disabled) using data.copy(
            provisioningState = ProvisioningState.NotProvisioned,
            isOnline = false,
            iotHubURL = "",
            enabled = false,
            deviceIdTokenOpt = None,
            authTokenOpt = None)
        // Here `data` binds the string value. An empty or blank value is ignored.
        case data if data.trim.isEmpty =>
          stay()
        case _ =>
          logger.warn(s"Received unexpected value '$newValue' for device twin property 'DeviceRegistrationStatus'. Ignoring.")
          stay()
      }
  }

  whenUnhandled {
    // This runs in every state, so an adapter requested by openCloudConnection is created even if
    // the state changed while the incarnation ID was being awaited.
    case Event(CreateConnectionAdapter(connectionAdapterProps, adapterCreated), _) =>
      // Try turns any exception thrown by actorOf, such as a name that is still taken, into a
      // failed future for the caller of openCloudConnection.
      adapterCreated.complete(Try(context.actorOf(connectionAdapterProps, CloudConnectionActorName)))
      stay()

    // Each write response is sent back to this actor as the sender of the write. Responses for
    // known paths are logged only when validation did not accept the value.
    case Event(WriteResponse(Paths.ConnectionStatePath, _, newValue, validationReport), _) =>
      logValidationReport(s"cloud connection state $newValue", validationReport)

    // resetProvisioningCmd sends its write with this actor as sender, so its responses arrive
    // here.
    case Event(WriteResponse(Paths.ProvisioningCmdPath, _, newValue, validationReport), _) =>
      logValidationReport(s"provisioning cmd $newValue", validationReport)

    case Event(WriteResponse(Paths.DeviceIdPath, _, _, validationReport), _) =>
      logValidationReport("device ID from the cloud device certificate", validationReport)

    case Event(PathNotFound(Paths.DeviceIdPath, lastFound, _), _) =>
      logPathNotFound("device ID from the cloud device certificate", lastFound)

    case Event(WriteResponse(Paths.ProvisioningStatePath, _, newValue, validationReport), _) =>
      logValidationReport(s"provisioning state $newValue", validationReport)

    case Event(PathNotFound(Paths.ProvisioningStatePath, lastFound, _), _) =>
      logPathNotFound("provisioning state", lastFound)

    case Event(WriteResponse(Paths.IoTHubURLPath, _, newValue, validationReport), _) =>
      logValidationReport(s"IoT Hub URL $newValue", validationReport)

    case Event(PathNotFound(Paths.IoTHubURLPath, lastFound, _), _) =>
      logPathNotFound("IoT Hub URL", lastFound)

    case Event(WriteResponse(Paths.CertificateStatePath, _, newValue, validationReport), _) =>
      logValidationReport(s"certificate state $newValue", validationReport)

    // The event offset is written when a cloud send is acknowledged, in the SendResponse case
    // below.
    case Event(WriteResponse(Paths.EventIdOffsetPath, _, newValue, validationReport), _) =>
      logValidationReport(s"event id offset $newValue", validationReport)

    case Event(PathNotFound(Paths.CertificateStatePath, lastFound, _), _) =>
      logPathNotFound("certificate state", lastFound)

    // Runs outside Initialize. Besides updating fields, handle may send Start, Stop, Enable or
    // Disable messages to self, and those are processed by the current state afterwards.
    case Event(updated: ChangedMultiple, data: CurrentData) =>
      stay() using data.handle(updated, Paths, self, informationModel)

    // In Initialize the data is still Initializing, so only the certificate state and event are
    // written and the state is kept. Otherwise the actor goes back to Initialize and waits for a
    // new valid certificate.
    case Event(installState@(CertInstallStatus.Absent | CertInstallStatus.Invalid), data) =>
      val currentData = data match {
        // isOnline is cleared before goToInitialize, so the connection-state handler in
        // onTransition cannot write Online.
        case data: CurrentData => Some(data.copy(isOnline = false))
        case _ => None
      }
      val isInitialized = currentData.isDefined

      installState match {
        case CertInstallStatus.Invalid =>
          logger.error("Cloud device certificate is invalid!")
          writeCertificateState(CertificateState.Invalid)
          emitCertificateEvents(CertificateState.Invalid)
        case CertInstallStatus.Absent =>
          // A certificate lost after initialization is logged as removed, and one absent before
          // initialization as not present.
          logger.error(s"Cloud device certificate is ${if (isInitialized) "removed" else "not present"}!")
          writeCertificateState(CertificateState.NotPresent)
          emitCertificateEvents(CertificateState.NotPresent)
      }

      currentData.fold(stay()) { data => goToInitialize(data)}

    // Provisioning results arriving after provisioning was stopped or disabled
    case Event(provisioned: AzureProvisionedData, data: CurrentData) =>
      // A result arriving after a stop or disable still updates the device ID and URL, but the
      // state does not change and no connection is opened.
      logger.debug(s"Provisioning succeed after the provision stopped/disabled: {${provisioned.deviceId}, ${provisioned.iotHubUrl}}")
      stay() using updateProvisioningResult(provisioned.deviceId, provisioned.iotHubUrl, data)

    case Event(MasterMessage.ProvisioningFailed(ex), data: CurrentData) =>
      logger.debug(s"Provisioning failed after the provision stopped/disabled!", ex)
      stay() using handleProvisioningFailed(data, Some(ex))

    // Authentication Result
    case Event(AuthenticationResult.Authenticated(token), data: CurrentData) =>
      // Outside Associating a token is only stored. An association attempt needs Associating and
      // the arrival of a token there.
      stay() using data.copy(authTokenOpt = Some(token))

    // Any other authentication result is ignored in every state.
    case Event(_: AuthenticationResult, _) =>
      stay()

    //DesiredProperties
    case Event(DesiredProperty.DeviceIDToken(newValue), data: CurrentData) =>
      // Stored without an association attempt. attemptAssociation runs only in the Associating
      // state.
      stay() using data.copy(deviceIdTokenOpt = Some(newValue))

    case Event(DesiredProperty.DeviceRegistrationStatus(newValue), data: CurrentData) =>
      logger.debug(s"Desired property DeviceRegistrationStatus changed to new value '$newValue'")
      // Outside Active the registration status is only logged. NotRegistered takes effect only in
      // Active.
      stay()

    // Ignore a provisioning timeout outside of the provisioning states
    case Event(ProvisioningTimeout, _) =>
      stay()

    // Don't know what happened but at least inform about it
    case Event(Status.Failure(ex), _) =>
      // Any failed future piped to self ends here, including a failed association call, and the
      // state is kept.
      logger.error("Got unexpected failed future", ex)
      stay()

    //Cloud Events
    case Event(CloudConnection.SendResponse.Success(message), _) =>
      message match {
        case message: SerializedEventMessage if message.originals.nonEmpty =>
          // Store the highest acknowledged event id as the new offset
          val writeCmd = Write(VariableValue(message.originals.map(_.id.sequenceNumber).max))
          val eventString = message.originals.map(_.id.sequenceNumber).mkString("[", ", ", "]")
          logger.debug(s"Ack received for sending events $eventString to cloud.")
          val writeReq = AddressedV2(Paths.EventIdOffsetPath, SessionData.defaultSystem, writeCmd)
          informationModel ! writeReq
        // Messages that are not event messages, or that carry no originals, change no offset.
        case _ =>
      }
      stay()

    case Event(CloudMasterActorApi.CheckPrerequisites, _) =>
      checkerOpt match {
        case None =>
          logger.warn("Attempting to perform cloud connectivity check but checker is not implemented.")
        case Some(checker) =>
          logger.info("Starting cloud connectivity prerequisites check")
          // An unnamed child is created per request, so several checks can run at once. Each
          // replies to the sender that asked.
          context.actorOf(CloudPrerequisitesCheckActor.props(checker, sender()))
      }
      stay()
  }

  // Within this handler only the first matching case runs, so the specific Associating cases must
  // stay above the general `_ -> Active` case.
  onTransition {
    case MasterState.Active -> _ =>
      // Leaving Active stops every watcher and the adapter, whatever the target state.
      stopDataTransmission()

    //Provisioning Phase 2
    case MasterState.Provisioning -> MasterState.Provisioning.Associating =>
      withCurrentData { data =>
        // The returned future is not awaited. The adapter is created later through
        // CreateConnectionAdapter.
        openCloudConnection(data.deviceId, data.iotHubURL, data.certificate)
      }

    case MasterState.Provisioning.Associating -> MasterState.Active =>
      withCurrentData { data =>
        if (data.isOnline)
          // Associating to Active reuses the connection opened for association, so this case must
          // precede `_ -> Active`, which would open a second one.
          startDataTransmission()
      }

    case MasterState.Provisioning.Associating -> other =>
      logger.info(s"Associating with tenant cancelled by going back to state '$other', closing cloud connection")
      // Associating to Idle or Disabled, after a stop, disable, timeout or failed association,
      // closes the adapter opened for association.
      stopDataTransmission()

    case _ -> MasterState.Active =>
      withCurrentData { data =>
        // Entering Active from Initialize or Disabled opens a new connection with the stored
        // device ID and hub URL.
        openCloudConnection(data.deviceId, data.iotHubURL, data.certificate)
      }
  }

  // A second handler, so the connection state is written on every transition alongside the first
  // handler's work.
  onTransition {
    case _ -> MasterState.Disabled =>
      // Disabled is written unconditionally. The enabled flag in the data may not yet be false,
      // for example on DisableConnection.
      writeConnectionState(ConnectionState.Disabled)

    case _ -> _ =>
      // For example, entering Idle with enabled true and isOnline false writes Offline.
      updateConnectionState(nextStateData)
  }

  // Starts the FSM in Initialize with empty Initializing data.
  initialize()

}

/**
 * Builds Props for the master actor and holds its private messages, states and data types.
 */
object CloudMasterActor extends CloudActorConstants {
    /** A factory of hub connections that take the Azure connection properties (Azure's own, or a stand-in). */
    type AzureConnectionFactory = CloudConnectionFactory[_ <: CloudConnection { type ConnProp = AzureX509ConnectionProperties }]
    /**
     * The name of the adapter child. openCloudConnection, the watcher start methods and
     * stopDataTransmission all look the adapter up by this name.
     */
    private[cloud] val CloudConnectionActorName = "CloudConnection"
    val DefaultName = CloudMaster.Name
    /**
     * The limit for the provisioning timer that Idle schedules; after it the attempt counts as
     * failed.
     */
    private val ProvisioningTimeoutLimit = 5.minutes

    // creates the certificate state monitor props for a given receiver
    final type MonitorPropsFactoryV2 = ActorRef => Props

    /**
     * Serializers and processors for snapshots, patches and history are built once and shared by
     * every adapter this actor creates. The event processor depends on the incarnation ID, so it
     * is built per adapter.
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

        // The master passes itself as the receiver when it creates the monitor in preStart.
        val certificateMonitorProps = (receiver:ActorRef) => CertificateStateMonitorActor.propsV2(receiver, certificateFactory, informationModel, systemIdPath)

        val snapshotMessageSerializer : MessageSerializer[EAIStatusSnapshot] = new StatusSnapshotMessageV1Serializer(valueTypeRegistry)
        val patchMessageSerializer : MessageSerializer[EAIStatusPatch] = new StatusPatchMessageV1Serializer(valueTypeRegistry)
        val historyMessageSerializer = new HistorySampleSerializer(valueTypeRegistry)

        val snapshotProcessor = new OneForOneMessageProcessor()(MessageType.StatusSnapshot, snapshotMessageSerializer)
        val patchProcessor = new OneForOneMessageProcessor()(MessageType.StatusPatch, patchMessageSerializer)
        val historyProcessor = new OneForOneMessageProcessor()(MessageType.HistoryTrackSegments, historyMessageSerializer)

        // No prerequisites checker is required here. It stays None unless checkerOpt is given.
        Props(
            new CloudMasterActor(informationModel
                ,certificateMonitorProps
                ,provisioningComponent
                ,(incarnationId: String, connectionStateObserver: ActorRef, parm : AzureX509ConnectionProperties) => CloudConnectionAdapter.props[AzureX509Connection](parm, new AzureX509ConnectionFactory, receiver => {
                    // A new event serializer per adapter, bound to the incarnation ID read from
                    // the information model.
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
                ,checkerOpt
        ) )
    }

    /**
     * Same wiring as propsV2, but a prerequisites checker is required and the connection factory
     * can be replaced.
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
                historyActorFuture: Future[ActorRef] = Promise[ActorRef]().future,
                connectionFactory: AzureConnectionFactory = new AzureX509ConnectionFactory): Props = {

        val certificateMonitorProps = (receiver:ActorRef) => CertificateStateMonitorActor.propsV2(receiver, certificateFactory, informationModel, systemIdPath)

        val snapshotMessageSerializer : MessageSerializer[EAIStatusSnapshot] = new StatusSnapshotMessageV1Serializer(valueTypeRegistry)
        val patchMessageSerializer : MessageSerializer[EAIStatusPatch] = new StatusPatchMessageV1Serializer(valueTypeRegistry)
        val historyMessageSerializer = new HistorySampleSerializer(valueTypeRegistry)

        val snapshotProcessor = new OneForOneMessageProcessor()(MessageType.StatusSnapshot, snapshotMessageSerializer)
        val patchProcessor = new OneForOneMessageProcessor()(MessageType.StatusPatch, patchMessageSerializer)
        val historyProcessor = new OneForOneMessageProcessor()(MessageType.HistoryTrackSegments, historyMessageSerializer)

        // the factory's connection type is bound here, where the adapter takes the Azure connection properties
        def connectionProps[C <: CloudConnection { type ConnProp = AzureX509ConnectionProperties }](factory: CloudConnectionFactory[C])
                           (incarnationId: String, connectionStateObserver: ActorRef, parm : AzureX509ConnectionProperties) = CloudConnectionAdapter.props[C](parm, factory, receiver => {
                    val eventMessageSerializer = new EventMessageV1Serializer(incarnationId)
                    val eventProcessor = new OneForOneMessageProcessor()(MessageType.Event, eventMessageSerializer)
                    MessageProcessorActor.props(receiver, eventProcessor, Some(snapshotProcessor), Some(patchProcessor), Some(historyProcessor))
                }
                    ,Some(connectionStateObserver))

        // connectionProps(connectionFactory) _ expands into the three-argument function the
        // constructor expects, with the connection type taken from the factory.
        Props(
            new CloudMasterActor(informationModel
                ,certificateMonitorProps
                ,provisioningComponent
                ,connectionProps(connectionFactory) _
                ,filter
                ,basePath
                ,associationServiceInterfaceFactory
                ,client
                ,historyActorFuture
                ,Some(prerequisitesChecker)
            ) )
    }

  sealed private[cloud] trait MasterMessage

  sealed private[cloud] trait MasterState

  /**
   * Shared by both data kinds so updateConnectionState and the transition handler can read the
   * flags in any state.
   */
  sealed private[cloud] trait Data {
    protected[this] def resetProvisioningCmd(paths: CloudPaths, informationModel: ActorRef, responseTarget: ActorRef): Unit = {
      // Written with responseTarget as the explicit sender, so the WriteResponse for the command
      // path returns to the master actor.
      informationModel.!(AddressedV2(paths.ProvisioningCmdPath, SessionData.defaultSystem, Write(VariableValue(Cmd.Nothing)(Cmd.ValueType))))(responseTarget)
    }

    /**
     * Initializing always reports false. CurrentData reports its field.
     */
    def isOnline: Boolean

    def isEnabled: Boolean
  }

  private[cloud] object MasterState {

    case object Initialize extends MasterState
    case object Idle extends MasterState
    case object Disabled extends MasterState
    case object Active extends MasterState

    /**
     * Associating is a separate FSM state that is only nested in the Provisioning object's
     * namespace; handlers for Provisioning do not apply to it.
     */
    case object Provisioning extends MasterState {
      case object Associating extends MasterState
    }

  }

  private[cloud] object MasterMessage {
    // Connection is enabled
    case object EnableConnection extends MasterMessage
    // Connection is disabled
    case object DisableConnection extends MasterMessage
    // Provisioning start is requested
    case object StartProvisioning extends MasterMessage
    // Provisioning stop is requested
    case object StopProvisioning extends MasterMessage
    // Provisioning failed
    case class ProvisioningFailed(exception: Throwable) extends MasterMessage
  }

  /**
   * Sent only by the provisioning timer. It is private to this file, so no other actor can send
   * it.
   */
  private case object ProvisioningTimeout

  /**
   * Carries the props and the promise from openCloudConnection, so that the child is created in
   * the actor's handler and the promise is completed there.
   */
  private final case class CreateConnectionAdapter(props: Props, created: Promise[ActorRef])

  /**
   * Sent to self by attemptAssociation; it is handled only in Associating.
   */
  final private[CloudMasterActor] case class PerformAssociation(deviceId: String, authToken: AuthJwt, deviceIdToken: String)

  private[cloud] object Data {
    /**
     * Each field stays None until a matching change arrives. A valid certificate fills
     * certificateOpt.
     */
    case class Initializing(certificateOpt: Option[Certificate] = None, globalEndPointOpt: Option[String] = None,
                            idScopeOpt: Option[String] = None, provisioningCmdOpt: Option[Cmd.Symbol] = None,
                            provisioningStateOpt: Option[ProvisioningState.Symbol] = None, deviceIdOpt: Option[String] = None,
                            iotHubURLOpt: Option[String] = None, enabledOpt: Option[Boolean] = None,
                            authenticationServiceBaseUriOpt: Option[String] = None, associationServiceBaseUriOpt: Option[String] = None,
                            oAuthClientIdOpt: Option[String] = None, oAuthClientSecretOpt: Option[String] = None) extends CloudMasterActor.Data {

      /**
       * All twelve options must be defined. An empty string still counts as defined.
       */
      def isInitialized: Boolean = {
        !certificateOpt.isEmpty && !globalEndPointOpt.isEmpty && !idScopeOpt.isEmpty && !provisioningCmdOpt.isEmpty &&
          !provisioningStateOpt.isEmpty && !deviceIdOpt.isEmpty && !iotHubURLOpt.isEmpty && !enabledOpt.isEmpty &&
          !authenticationServiceBaseUriOpt.isEmpty && !associationServiceBaseUriOpt.isEmpty && !oAuthClientIdOpt.isEmpty &&
          !oAuthClientSecretOpt.isEmpty
      }

      override def isOnline: Boolean = false

      /**
       * An undefined enabled value counts as disabled.
       */
      override def isEnabled: Boolean = enabledOpt.contains(true)

      protected[cloud] def initializeWith(changes: ChangedMultiple, paths: CloudPaths, responseTarget: ActorRef,
                                          informationModel: ActorRef)(implicit logger: Logger): Initializing = {
        // Changes are applied in order, so the last value in a batch for a path wins.
        changes.responses.foldLeft(this)((nextData, response) => response match {

          //Global EndPoint
          case Changed(paths.GlobalEndPointPath, _, ValueOnly(globalEndPoint: String)) =>
            nextData.copy(globalEndPointOpt = Some(globalEndPoint))

          //Id Scope
          case Changed(paths.IdScopePath, _, ValueOnly(idScope: String)) =>
            nextData.copy(idScopeOpt = Some(idScope))

          //Provisioning Cmd
          case Changed(paths.ProvisioningCmdPath, _, ValueOnly(provisioningCmd: Cmd.Symbol)) =>
            provisioningCmd match {
              // During initialization only Start is forwarded, and the master stashes it. A Stop
              // command is reset but otherwise ignored.
              case Cmd.Start => responseTarget ! MasterMessage.StartProvisioning
              case _ =>
            }
            // The command variable is written back to Nothing after every handled command, and the
            // data records Nothing too.
            resetProvisioningCmd(paths, informationModel, responseTarget)
            nextData.copy(provisioningCmdOpt = Some(Cmd.Nothing))

          //Provisioning State
          case Changed(paths.ProvisioningStatePath, _, ValueOnly(provisioningState: ProvisioningState.Symbol)) =>
            nextData.copy(provisioningStateOpt = Some(provisioningState))

          //Device id
          case Changed(paths.DeviceIdPath, _, ValueOnly(deviceId: String)) =>
            nextData.copy(deviceIdOpt = Some(deviceId))

          //IoTHub URL
          case Changed(paths.IoTHubURLPath, _, ValueOnly(iotHubUrl: String)) =>
            nextData.copy(iotHubURLOpt = Some(iotHubUrl))

          //Enabled
          case Changed(paths.EnabledPath, _, ValueOnly(enabled: Boolean)) =>
            nextData.copy(enabledOpt = Some(enabled))

          //Authentication Base URI
          case Changed(paths.AuthenticationServiceBaseUriPath, _, ValueOnly(authenticationServiceBaseUri: String)) =>
            nextData.copy(authenticationServiceBaseUriOpt = Some(authenticationServiceBaseUri))

          //Association Base URI
          case Changed(paths.AssociationServiceBaseUriPath, _, ValueOnly(associationServiceBaseUri: String)) =>
            nextData.copy(associationServiceBaseUriOpt = Some(associationServiceBaseUri))

          //OAuth Client Id
          case Changed(paths.OAuthClientIdPath, _, ValueOnly(oAuthClientId: String)) =>
            nextData.copy(oAuthClientIdOpt = Some(oAuthClientId))

          //OAuth Client Secret
          case Changed(paths.OAuthClientSecretPath, _, ValueOnly(oAuthClientSecret: String)) =>
            nextData.copy(oAuthClientSecretOpt = Some(oAuthClientSecret))

          //Unknown change
          case Changed(path, _, ValueOnly(value)) =>
            logger.debug(s"Unknown change: $value in $path")
            nextData
        })
      }

      /**
       * Throws if any field is missing. fold checks isInitialized first, so calls through fold
       * never throw.
       */
      def createCurrentData: CurrentData = {
        if (!isInitialized) {
          throw new IllegalStateException("Current state not yet initialized!")
        }

        CurrentData(
          certificateOpt.get, globalEndPointOpt.get, idScopeOpt.get, provisioningCmdOpt.get, provisioningStateOpt.get,
          deviceIdOpt.get, iotHubURLOpt.get, enabledOpt.get, authenticationServiceBaseUriOpt.get,
          associationServiceBaseUriOpt.get, oAuthClientIdOpt.get, oAuthClientSecretOpt.get
        )
      }

      /**
       * Used by gotoNextWith to choose between staying with partial data and continuing with
       * complete data.
       */
      def fold[A](notInitializedDefault: A)(initialized: CurrentData => A): A = {
        if (isInitialized) {
          initialized(createCurrentData)
        } else {
          notInitializedDefault
        }
      }
    }


    /**
     * Online state and both tokens default to empty. They are filled only by handlers after
     * initialization.
     */
    case class CurrentData(certificate: Certificate,
                           globalEndPoint: String,
                           idScope: String,
                           provisioningCmd: Cmd.Symbol,
                           provisioningState: ProvisioningState.Symbol,
                           deviceId: String,
                           iotHubURL: String,
                           enabled: Boolean,
                           authenticationServiceBaseUri: String,
                           associationServiceBaseUri: String,
                           oAuthClientId: String,
                           oAuthClientSecret: String,
                           override val isOnline: Boolean = false,
                           deviceIdTokenOpt: Option[String] = None,
                           authTokenOpt: Option[AuthJwt] = None)
      extends Data {

      /**
       * Converting back drops isOnline and both tokens, so a re-initialized actor must gather the
       * tokens again.
       */
      def toInitializing = Initializing(certificateOpt = Some(certificate),
        globalEndPointOpt = Some(globalEndPoint),
        idScopeOpt = Some(idScope),
        provisioningCmdOpt = Some(provisioningCmd),
        provisioningStateOpt = Some(provisioningState),
        deviceIdOpt = Some(deviceId),
        iotHubURLOpt = Some(iotHubURL),
        enabledOpt = Some(enabled),
        authenticationServiceBaseUriOpt = Some(authenticationServiceBaseUri),
        associationServiceBaseUriOpt = Some(associationServiceBaseUri),
        oAuthClientIdOpt = Some(oAuthClientId),
        oAuthClientSecretOpt = Some(oAuthClientSecret)
      )

      // Applies the changes; provisioning commands and enable changes are also forwarded to responseTarget
      protected[cloud] def handle(changes: ChangedMultiple, paths: CloudPaths, responseTarget: ActorRef, informationModel: ActorRef)(implicit logger: Logger): CurrentData = {
        // Same fold as initializeWith, but on complete data. Here Stop is forwarded as well.
        changes.responses.foldLeft(this) {
          case (nextData, Changed(paths.GlobalEndPointPath, _, ValueOnly(globalEndPointValue: String))) => nextData.copy(globalEndPoint = globalEndPointValue)
          case (nextData, Changed(paths.IdScopePath, _, ValueOnly(idScopeValue: String))) => nextData.copy(idScope = idScopeValue)
          case (nextData, Changed(paths.ProvisioningCmdPath, _, ValueOnly(cmd: Cmd.Symbol))) =>
            // The command is forwarded and then reset, so this actor sees the Start or Stop
            // message after the whole batch is applied.
            if (cmd == Cmd.Start) responseTarget ! MasterMessage.StartProvisioning
            else if (cmd == Cmd.Stop) responseTarget ! MasterMessage.StopProvisioning
            resetProvisioningCmd(paths, informationModel, responseTarget)
            nextData.copy(provisioningCmd = Cmd.Nothing)
          case (nextData, Changed(paths.ProvisioningStatePath, _, ValueOnly(stateValue: ProvisioningState.Symbol))) => nextData.copy(provisioningState = stateValue)
          case (nextData, Changed(paths.DeviceIdPath, _, ValueOnly(deviceIdValue: String))) => nextData.copy(deviceId = deviceIdValue)
          case (nextData, Changed(paths.IoTHubURLPath, _, ValueOnly(iotHubURLValue: String))) => nextData.copy(iotHubURL = iotHubURLValue)
          case (nextData, Changed(paths.EnabledPath, _, ValueOnly(enabledValue: Boolean))) =>
            // Every change on the enabled path sends Enable or Disable, even if the value equals
            // the stored one. Each state decides whether the message has any effect.
            if (enabledValue) responseTarget ! MasterMessage.EnableConnection
            else responseTarget ! MasterMessage.DisableConnection
            nextData.copy(enabled = enabledValue)
          case (nextData, Changed(paths.AssociationServiceBaseUriPath, _, ValueOnly(uriValue: String))) => nextData.copy(associationServiceBaseUri = uriValue)
          case (nextData, Changed(paths.AuthenticationServiceBaseUriPath, _, ValueOnly(uriValue: String))) => nextData.copy(authenticationServiceBaseUri = uriValue)
          case (nextData, Changed(paths.OAuthClientIdPath, _, ValueOnly(clientIdValue: String))) => nextData.copy(oAuthClientId = clientIdValue)
          case (nextData, Changed(paths.OAuthClientSecretPath, _, ValueOnly(clientSecretValue: String))) => nextData.copy(oAuthClientSecret = clientSecretValue)
          case (nextData, Changed(path, _, ValueOnly(value))) =>
            logger.debug(s"Unknown change: $value in $path")
            nextData
        }
      }

      /**
       * Reads the stored flag. It changes through handle, through Disabled handling and through
       * withDisabled.
       */
      override def isEnabled: Boolean = enabled
    }
  }

}
