package com.renvaro.controller.cloud

import org.joda.time.DateTime

import scala.concurrent.Future
import akka.actor._
import com.renvaro.controller.cloud.api.{AuthJwt, CloudActorConstants}
import com.renvaro.controller.cloud.api.azure.AzureX509ConnectionProperties
import com.renvaro.controller.cloud.api.certificate.Certificate
import com.renvaro.controller.common.informationmodel.auth.SystemSubjectId
import com.renvaro.controller.cloud.services.AuthenticationServiceInterface
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.events.Events
import com.renvaro.controller.common.informationmodel.events.backends.ForwarderEventSinkComponent
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, SessionData, SubscribeMultiple, Write}
import com.renvaro.controller.common.informationmodel.structure.{Path, PathResolving}
import com.renvaro.controller.common.informationmodel.symbollists.{CertificateState, Cmd, ConnectionState, EventVisibility, ProvisioningState}
import com.renvaro.controller.common.informationmodel.variables.{ValidationReport, ValueType, VariableValue}
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.informationmodel.waitForGoodQuality

/**
  * Class is responsible for orchestrating the connectivity to the cloud.
  */
final class CloudMasterActor extends FSM[CloudMasterActor.MasterState, CloudMasterActor.Data]
  with AkkaLogging with PathResolving with InformationModelComponent with ForwarderEventSinkComponent {

  import CloudMasterActor._
  import CloudMasterActor.Data.{CurrentData, Initializing}

  /**
   * All cloud variable paths are resolved below CloudPath.
   */
  private[this] object Paths extends DefaultCloudPaths(CloudPath)

  //
  // Logging helpers
  //
  private[this] def logPathNotFound(message: String, lastFound: Path): State = {
    // The FSM stays in its current state, so a missing variable does not abort the transition
    // handling.
    logger.error(s"Failed to write $message to infomodel. Variable not found, last found path $lastFound")
    stay()
  }

  private[this] def logValidationReport(message: String, validation: ValidationReport): State = {
    // An Accepted report is not logged. Either way the FSM stays in its current state.
    if (validation != ValidationReport.Accepted)
      logger.error(s"Failed to write $message to infomodel. The write validation report was '$validation'")
    stay()
  }

  //
  // Behavior helpers
  //
  private[this] def openCloudConnection(deviceId: String, iotHubUrl: String, certificate: Certificate): Future[ActorRef] = {
    import context.dispatcher
    logger.debug("Open cloud connection adapter.")
    // An adapter left over from an earlier connection is stopped before a new one is requested
    // under the same child name.
    context.child(CloudConnectionActorName).foreach(actor => actorSystem.stop(actor))
    val x509ConnectionConfiguration = AzureX509ConnectionProperties(certificate, iotHubUrl, deviceId)
    // The adapter is created only once the incarnation id has good quality, and the Future
    // completes with the new adapter's ActorRef. If the wait fails, no adapter is created.
    waitForGoodQuality[String](informationModel, BaseElements.IncarnationIdElement.toPath)(context.dispatcher, context.system, ValueType.StringValueType).map { incarnationId =>
      val connectionAdapterProps = cloudConnectionAdapter(incarnationId, self, x509ConnectionConfiguration)
      context.actorOf(connectionAdapterProps, CloudConnectionActorName)
    }
  }

  private[this] def closeCloudConnection(): Unit = {
    def writeValue[T: ValueType](path: Path, value: T): Unit = {
      // Every reset value is written under the default system session and its subject id.
      informationModel ! AddressedV2(path, SessionData.defaultSystem, Write(VariableValue(value)(implicitly[ValueType[T]], SessionData.defaultSystem.subjectId)))
    }

    stopDataTransmission()
    // Resets the cloud variables to their unprovisioned defaults. The history offset becomes the
    // Unix epoch (1970-01-01T00:00Z), and the sequence number and event id offset become zero.
    writeValue(Paths.EnabledPath, false)(ValueType.BooleanValueType)
    writeValue(Paths.ProvisioningStatePath, ProvisioningState.NotProvisioned)(ProvisioningState.ValueType)
    writeValue(Paths.IoTHubURLPath, "")(ValueType.StringValueType)
    writeValue(Paths.SequenceNumberPath, 0)(ValueType.IntValueType)
    writeValue(Paths.HistoryOffsetPath, new DateTime(0L))(ValueType.DateTimeValueType)
    writeValue(Paths.EventIdOffsetPath, 0L)(ValueType.LongValueType)
  }

  private[this] def startDataTransmission(): Unit = {
    def startOrWatchTillDeath(name: String)(f: => Unit): Unit = {
      // Akka keeps a child name reserved until that child has terminated. So while an old watcher
      // is still stopping, it is watched instead of being started again under its name.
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
   * With killConnection set to false, the watchers stop but the cloud connection adapter stays
   * alive.
   */
  private[this] def stopDataTransmission(killConnection : Boolean = true): Unit = {
    logger.debug("Stopping the data transfer to the cloud ...")
    context.child(EAIEventWatcherWithGapProtectionActor.Name).foreach(context.stop)
    context.child(EAIItemsWatcherActor.Name).foreach(context.stop)
    context.child(EAIHistoryWatcherActor.Name).foreach(context.stop)
    if(killConnection) {
      context.child(CloudConnectionActorName).foreach(context.stop)
    }
  }

  private[this] def startEventTransmission(): Unit = {
    logger.info("Starting event transmission")
    // Needs the connection adapter child. Without it, the error is logged and no event watcher is
    // created.
    context.child(CloudConnectionActorName).fold(logger.error("Cloud connection adapter is not found, could not start the event transfer!")) { case connAdapter =>
      context.actorOf(
        EAIEventWatcherWithGapProtectionActor.props(informationModel, connAdapter, Paths.EventIdOffsetPath, Paths.EnabledPath),
        EAIEventWatcherWithGapProtectionActor.Name
      )
    }
  }

  private[this] def startStatusDataTransmission(): Unit = {
    logger.info("Starting statusdata transmission")
    context.child(CloudConnectionActorName).fold(logger.error("Cloud connection adapter is not found, could not start the status data transfer!")) { case connAdapter =>
      context.watch(context.actorOf(
        EAIItemsWatcherActor.props(informationModel, connAdapter, filter, CloudPath),
        EAIItemsWatcherActor.Name
      ))
    }
  }

  private[this] def startHistoryTransmission(): Unit = {
    logger.info("Starting history transmission")
    import context.dispatcher
    // The history watcher is created only after historyActorF completes. If that Future fails, no
    // history watcher is started.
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
    logger.info(s"Provisioning succeed: {$deviceId, $iotHubUrl}")
    informationModel ! AddressedV2(Paths.DeviceIdPath, SessionData.defaultSystem, Write(VariableValue(deviceId)(ValueType.StringValueType)))
    informationModel ! AddressedV2(Paths.IoTHubURLPath, SessionData.defaultSystem, Write(VariableValue(iotHubUrl)(ValueType.StringValueType)))
    data.copy(deviceId = deviceId, iotHubURL = iotHubUrl)
  }

  private[this] def updateProvisioningSuccess(data: CurrentData): CurrentData = {
    informationModel ! AddressedV2(Paths.ProvisioningStatePath, SessionData.defaultSystem, Write(VariableValue(ProvisioningState.Provisioned)(ProvisioningState.ValueType)))
    data.copy(provisioningState = ProvisioningState.Provisioned)
  }

  private[this] def handleProvisioningFailed(data: CurrentData, ex: Option[Throwable] = None): CurrentData = {
    ex.foreach(ex => logger.error("Provisioning failed!", ex))
    writeProvisioningFailed()
    data.copy(provisioningState = ProvisioningState.Failed)
  }

  //
  // Event helpers
  //
  private[this] def writeProvisioningFailed(failedState: ProvisioningState.Symbol = ProvisioningState.Failed): Unit = {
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
    informationModel ! AddressedV2(Paths.DeviceIdPath, SessionData.defaultSystem, Write(VariableValue(certificate.leafPublicCommonName)(ValueType.StringValueType, SessionData.defaultSystem.subjectId)))
  }

  private[this] def writeConnectionState(state: ConnectionState.Symbol): Unit = {
    informationModel ! AddressedV2(Paths.ConnectionStatePath, SessionData.defaultSystem, Write(VariableValue(state)(ConnectionState.ValueType, SessionData.defaultSystem.subjectId)))
  }

  /**
   * Disabled takes precedence, whatever the online flag says.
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
    // The reset writes are sent only when the state is not already NotProvisioned, so repeated
    // calls do not rewrite the same values.
    if (data.provisioningState != ProvisioningState.NotProvisioned) {
      informationModel ! AddressedV2(Paths.ProvisioningStatePath, SessionData.defaultSystem, Write(VariableValue(ProvisioningState.NotProvisioned)(ProvisioningState.ValueType)))
      informationModel ! AddressedV2(Paths.IoTHubURLPath, SessionData.defaultSystem, Write(VariableValue("")(ValueType.StringValueType)))
    }
    // The certificate is cleared, so it has to be reported again. The URL and provisioning state
    // are preset to their empty, unprovisioned values.
    goto(MasterState.Initialize) using data.toInitializing.copy(
      certificateOpt = None,
      iotHubURLOpt = Some(""),
      provisioningStateOpt = Some(ProvisioningState.NotProvisioned)
    )
  }

  /**
   * Stays in the current state with the partial data until everything needed for initialization
   * has arrived.
   */
  private[this] def gotoNextWith(data: Initializing): State = data.fold({
    stay() using data
  })(initializedData => {

    // The authentication child is created only if none exists yet, so entering initialization
    // again reuses it.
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

    // Active needs all four conditions. For example, an enabled, provisioned device whose URL is "
    // " goes to Idle, and any disabled device goes to Disabled.
    val hasBeenProvisioned = initializedData.provisioningState == ProvisioningState.Provisioned && initializedData.iotHubURL.trim.nonEmpty && initializedData.deviceId.trim.nonEmpty && initializedData.enabled
    val nextState =
      if (hasBeenProvisioned) MasterState.Active
      else if (initializedData.enabled) MasterState.Idle
      else MasterState.Disabled

    // The connection state is written from the initialized data before the transition.
    updateConnectionState(initializedData)

    logger.debug(s"Cloud connectivity is initialized (certificate is valid), transitioning to $nextState")
    goto(nextState) using initializedData
  })

  //
  // Actor lifecycle
  //
  override def preStart(): Unit = {
    // Runs the parent startup before subscribing and creating children.
    super.preStart()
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
    // Association needs both tokens. The request is sent to self, so it is handled as a separate
    // message rather than inline.
    case (Some(at: AuthJwt), Some(dt: String)) =>
      self ! PerformAssociation(data.deviceId, at, dt)
      data
    // The data is returned unchanged, so association is retried on a later call once the missing
    // token arrives.
    case (atO, dtO) =>
      logger.info("Attempted to associate device to tenant but required data is still " +
        s"incomplete (authToken=${atO.isDefined}, deviceIdToken=${dtO.isDefined}).")
      data
  }

  /**
   * A Valid state without a common name emits no event.
   */
  private[this] def emitCertificateEvents(state: CertificateState.Symbol, commonName: Option[String] = None): Unit = (state, commonName) match {
    case (CertificateState.Valid, Some(cn)) => Events.validCertificatePresent(cn, subjectId = Some(SystemSubjectId.default), visibility = EventVisibility.Service).submit()
    case (CertificateState.Invalid, _) => Events.invalidCertificatePresent(subjectId = Some(SystemSubjectId.default), visibility = EventVisibility.Service).submit()
    case (CertificateState.NotPresent, _) => //NOOP
    case _ =>
  }

  /**
   * Reads nextStateData, which is the data of a transition already in progress. Any data other
   * than CurrentData throws NotImplementedError.
   */
  private[this] def withCurrentData(action: CurrentData => Unit): Unit = nextStateData match {
    case data: CurrentData => action(data)
    case _ => ???
  }

  /**
   * Disabling also drops the auth token, so association needs a new token after re-enabling.
   */
  private def withDisabled(data: CurrentData): CurrentData =
    data.copy(authTokenOpt = None, enabled = false)
}

object CloudMasterActor extends CloudActorConstants {

  sealed private[cloud] trait MasterMessage

  sealed private[cloud] trait MasterState

  sealed private[cloud] trait Data {
    protected[this] def resetProvisioningCmd(paths: CloudPaths, informationModel: ActorRef, responseTarget: ActorRef): Unit = {
      // The reply to this write goes to responseTarget, because it is passed as the sender.
      informationModel.!(AddressedV2(paths.ProvisioningCmdPath, SessionData.defaultSystem, Write(VariableValue(Cmd.Nothing)(Cmd.ValueType))))(responseTarget)
    }

    def isOnline: Boolean

    def isEnabled: Boolean
  }

  private[cloud] object Data
}
