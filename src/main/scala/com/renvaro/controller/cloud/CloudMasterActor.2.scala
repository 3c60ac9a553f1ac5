package com.renvaro.controller.cloud

import akka.actor.{ActorRef, FSM, Props, Status, Terminated}
import akka.pattern.pipe
import com.renvaro.controller.cloud.CertificateStateMonitorActor.CertInstallStatus
import com.renvaro.controller.cloud.CloudMasterActor.{Data, MasterMessage, MasterState, MonitorPropsFactoryV2, PerformAssociation, ProvisioningTimeout, ProvisioningTimeoutLimit}
import com.renvaro.controller.cloud.CloudMasterActor.Data.{CurrentData, Initializing}
import com.renvaro.controller.cloud.api.{CloudConnection, SerializedEventMessage}
import com.renvaro.controller.cloud.api.azure.{AzureProvisionedData, AzureX509ConnectionProperties, AzureProvisioningComponentBase, AzureProvisioningParameters}
import com.renvaro.controller.cloud.api.messages.CloudMasterActorApi
import com.renvaro.controller.cloud.api.prerequisites.CloudConnectivityPrerequisitesChecks
import com.renvaro.controller.cloud.api.property.DesiredProperty
import com.renvaro.controller.cloud.api.property.DesiredProperty.DeviceRegistrationStatusValues
import com.renvaro.controller.cloud.api.services.AuthenticationServiceInterfaceBase.AuthenticationResult
import com.renvaro.controller.cloud.api.services.AssociationServiceInterfaceBase
import com.renvaro.controller.cloud.api.services.AssociationServiceInterfaceBase.AssociationResult
import com.renvaro.controller.cloud.prerequisites.CloudPrerequisitesCheckActor
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.constants.cloud.CloudElements.CloudElement
import com.renvaro.controller.common.informationmodel.events.backends.ForwarderEventSinkComponent
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, ChangedMultiple, PathNotFound, SessionData, Write, WriteResponse}
import com.renvaro.controller.common.informationmodel.structure.{Path, CanonicalPath, PathResolving}
import com.renvaro.controller.common.informationmodel.symbollists.{CertificateState, ConnectionState, ProvisioningState}
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.http.HttpClient

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Success, Failure}

/**
 * CloudMasterActor actor is a main supervisor for the whole cloud connectivity functionality.
 *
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

  implicit val eventSink: EventSink = ForwarderEventSink()
  val informationModelRoot: ActorRef = informationModel
  private[this] val CloudPath: Path = resolvePath(CloudElement)
  /**
   * A Set, so repeated StartProvisioning messages during Initialize are recorded only once.
   */
  private[this] var initializationStash: Set[MasterMessage] = Set.empty

  /**
   * Prepended to both provisioning states so a stop or disable interrupts provisioning and
   * association.
   */
  private[this] val handleProvisioningStop: StateFunction = {
    case Event(MasterMessage.DisableConnection, _) =>
      goto(MasterState.Disabled)

    case Event(MasterMessage.StopProvisioning, _) =>
      goto(MasterState.Idle)
  }

  private[this] val handleProvisioningTimeout: StateFunction = {
    case Event(ProvisioningTimeout, _) =>
      logger.error("Device provisioning timed out. Going back to idle and waiting for new provisioning command")
      writeProvisioningFailed()
      goto(MasterState.Idle)
  }

  startWith(MasterState.Initialize, Data.Initializing())

  when(MasterState.Initialize) {
    case Event(CertInstallStatus.Valid(certificate), initializing: Initializing) =>
      writeCertificateState(CertificateState.Valid)
      writeCommonNameToInfomodel(certificate)
      emitCertificateEvents(CertificateState.Valid, Some(certificate.leafPublicCommonName))

      gotoNextWith(initializing.copy(certificateOpt = Some(certificate)))
    case Event(multiple: ChangedMultiple, initializing: Initializing) =>
      gotoNextWith(initializing.initializeWith(multiple, Paths, self, informationModel))
    case Event(MasterMessage.StartProvisioning, _) =>
      initializationStash = initializationStash + MasterMessage.StartProvisioning
      stay()
  }

  when(MasterState.Idle) {
    case Event(MasterMessage.DisableConnection, _) =>
      goto(MasterState.Disabled)

    // When already Provisioned, StartProvisioning is matched neither here nor in whenUnhandled.
    case Event(MasterMessage.StartProvisioning, data: CurrentData) if data.provisioningState != ProvisioningState.Provisioned =>
      // Both globalEndPoint and idScope must be non-empty; otherwise no request is sent and the
      // state stays Idle.
      if (data.globalEndPoint.nonEmpty && data.idScope.nonEmpty) {
        logger.debug("Starting provisioning ...")
        // The callback runs outside the actor, so it only sends the outcome to self and never
        // touches FSM data directly.
        provisioningComponent.provisionDevice(AzureProvisioningParameters(data.globalEndPoint, data.idScope, data.certificate))(context.dispatcher).onComplete {
          case Success(provisionedData @ AzureProvisionedData(_, _)) =>
            self ! provisionedData
          case Failure(ex) =>
            self ! MasterMessage.ProvisioningFailed(ex)
        }(context.dispatcher)
        // This timer is never cancelled, so ProvisioningTimeout can still arrive after
        // provisioning has ended. whenUnhandled ignores it outside the provisioning states.
        context.system.scheduler.scheduleOnce(ProvisioningTimeoutLimit, self, ProvisioningTimeout)(context.dispatcher, self)
        goto(MasterState.Provisioning)
      } else {
        logger.error(s"""Provisioning parameters invalid!\n(globalEndPoint: "${data.globalEndPoint}", idScope: "${data.idScope}")""")
        stay() using handleProvisioningFailed(data)
      }
  }

  when(MasterState.Disabled) {
    case Event(MasterMessage.EnableConnection, data: CurrentData) =>
      // EnableConnection goes to Active only when already provisioned; otherwise it goes to Idle
      // to await provisioning.
      goto(if (data.provisioningState == ProvisioningState.Provisioned) MasterState.Active else MasterState.Idle)

    case Event(MasterMessage.StartProvisioning, data: CurrentData) if data.provisioningState != ProvisioningState.Provisioned =>
      // Re-sent to self so it is handled again once in Idle. Enabled is written first so the
      // information model agrees with enabled = true.
      self ! MasterMessage.StartProvisioning
      informationModel ! AddressedV2(Paths.EnabledPath, SessionData.defaultSystem, Write(VariableValue(true)))
      goto(MasterState.Idle) using data.copy(enabled = true)
  }

  // Timeout and stop handlers come first, so they take precedence over the provisioning result
  // cases.
  when(MasterState.Provisioning) (handleProvisioningTimeout orElse handleProvisioningStop orElse {
    case Event(provisioned: AzureProvisionedData, data: CurrentData) =>
      goto(MasterState.Provisioning.Associating) using updateProvisioningResult(provisioned.deviceId, provisioned.iotHubUrl, data)

    case Event(MasterMessage.ProvisioningFailed(ex), data: CurrentData) =>
      goto(MasterState.Idle) using handleProvisioningFailed(data, Some(ex))
  })

  when(MasterState.Provisioning.Associating) (handleProvisioningTimeout orElse handleProvisioningStop orElse {
    case Event(CloudConnectionAdapter.CloudConnectionState.Online, data: CurrentData) =>
      writeConnectionState(ConnectionState.Online)
      stay() using data.copy(isOnline = true)

    case Event(PerformAssociation(deviceId, authToken, deviceIdToken), data: CurrentData) =>
      logger.info("Associating device to tenant...")
      // The association call runs on the IO dispatcher. pipeTo delivers either an
      // AssociationResult or a Status.Failure, which whenUnhandled only logs.
      implicit val ec: ExecutionContext = context.system.dispatchers.lookup(DispatcherKeys.IODispatcher)
      associationServiceInterfaceFactory(data.associationServiceBaseUri).associateDevice(deviceId, authToken, deviceIdToken)(client, ec) pipeTo self
      stay()

    case Event(CloudConnectionAdapter.CloudConnectionState.Offline, data: CurrentData) =>
      writeConnectionState(ConnectionState.Offline)
      stay() using data.copy(isOnline = false)

    case Event(AssociationResult.Success, data: CurrentData) =>
      goto(MasterState.Active) using updateProvisioningSuccess(data)

    case Event(AssociationResult.NotAuthorized, data: CurrentData) =>
      logger.info("Failed to associate the device with tenant: The user is not authorized to perform this action!")
      writeProvisioningFailed(ProvisioningState.FailedNotAuthorized)
      // Enabled is cleared so the information model matches the Disabled state.
      writeEnabled(false)
      goto(MasterState.Disabled) using withDisabled(data)

    case Event(AssociationResult.Failure(ex), data: CurrentData) =>
      logger.error("Device association failed. Going back to disabled and waiting for new provisioning command", ex)
      writeProvisioningFailed()
      writeEnabled(false)
      goto(MasterState.Disabled) using withDisabled(data)

    // Authentication Result
    case Event(AuthenticationResult.Authenticated(token), data: CurrentData) =>
      // The token is stored before attemptAssociation, so it sees the updated data.
      stay() using attemptAssociation(data.copy(authTokenOpt = Some(token)))

    //DesiredProperties
    case Event(DesiredProperty.DeviceIDToken(newValue), data: CurrentData) =>
      // Stored the same way as the auth token, whichever of the two arrives first.
      stay() using attemptAssociation(data.copy(deviceIdTokenOpt = Some(newValue)))
  })

  when(MasterState.Active) {
    // Cloud Connection
    case Event(MasterMessage.DisableConnection, data: CurrentData) =>
      // isOnline is cleared here; transmission is stopped by the Active -> _ transition.
      goto(MasterState.Disabled) using data.copy(isOnline = false)

    case Event(CloudConnectionAdapter.CloudConnectionState.Online, data: CurrentData) =>
      writeConnectionState(ConnectionState.Online)
      startDataTransmission()
      stay() using data.copy(isOnline = true)

    case Event(CloudConnectionAdapter.CloudConnectionState.Offline, data: CurrentData) =>
      writeConnectionState(ConnectionState.Offline)
      // The connection is kept open so a later Online can restart transmission.
      stopDataTransmission(killConnection = false)
      stay() using data.copy(isOnline = false)

    // If still online, transmission is started again after the termination.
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
          closeCloudConnection()

          // Provisioning state is reset to NotProvisioned, so a later EnableConnection leads to
          // Idle rather than Active.
          goto(MasterState.Disabled) using data.copy(
            provisioningState = ProvisioningState.NotProvisioned,
            isOnline = false,
            iotHubURL = "",
            enabled = false,
            deviceIdTokenOpt = None,
            authTokenOpt = None)
        // This `data` shadows the CurrentData binding; it is the received string. A blank or
        // whitespace-only value is ignored.
        case data if data.trim.isEmpty =>
          stay()
        case _ =>
          logger.warn(s"Received unexpected value '$newValue' for device twin property 'DeviceRegistrationStatus'. Ignoring.")
          stay()
      }
  }

  whenUnhandled {
    case Event(WriteResponse(Paths.ConnectionStatePath, _, newValue, validationReport), _) =>
      logValidationReport(s"cloud connection state $newValue", validationReport)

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

    case Event(WriteResponse(Paths.EventIdOffsetPath, _, newValue, validationReport), _) =>
      logValidationReport(s"event id offset $newValue", validationReport)

    case Event(PathNotFound(Paths.CertificateStatePath, lastFound, _), _) =>
      logPathNotFound("certificate state", lastFound)

    case Event(updated: ChangedMultiple, data: CurrentData) =>
      stay() using data.handle(updated, Paths, self, informationModel)

    // Handled in every state. Before initialization there is no CurrentData, so only the state is
    // written. Afterwards isOnline is cleared and the actor returns to Initialize.
    case Event(installState@(CertInstallStatus.Absent | CertInstallStatus.Invalid), data) =>
      val currentData = data match {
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
          // Absent before initialization means the certificate was never present; afterwards it
          // means it was removed.
          logger.error(s"Cloud device certificate is ${if (isInitialized) "removed" else "not present"}!")
          writeCertificateState(CertificateState.NotPresent)
          emitCertificateEvents(CertificateState.NotPresent)
      }

      currentData.fold(stay()) { data => goToInitialize(data)}

    // Provisioning results arriving after provisioning was stopped or disabled
    case Event(provisioned: AzureProvisionedData, data: CurrentData) =>
      logger.debug(s"Provisioning succeed after the provision stopped/disabled: {${provisioned.deviceId}, ${provisioned.iotHubUrl}}")
      stay() using updateProvisioningResult(provisioned.deviceId, provisioned.iotHubUrl, data)

    case Event(MasterMessage.ProvisioningFailed(ex), data: CurrentData) =>
      logger.debug(s"Provisioning failed after the provision stopped/disabled!", ex)
      stay() using handleProvisioningFailed(data, Some(ex))

    // Authentication Result
    case Event(AuthenticationResult.Authenticated(token), data: CurrentData) =>
      // Outside Associating the token is only stored; association is not attempted.
      stay() using data.copy(authTokenOpt = Some(token))

    case Event(_: AuthenticationResult, _) =>
      stay()

    //DesiredProperties
    case Event(DesiredProperty.DeviceIDToken(newValue), data: CurrentData) =>
      stay() using data.copy(deviceIdTokenOpt = Some(newValue))

    case Event(DesiredProperty.DeviceRegistrationStatus(newValue), data: CurrentData) =>
      logger.debug(s"Desired property DeviceRegistrationStatus changed to new value '$newValue'")
      stay()

    // Ignore a provisioning timeout outside of the provisioning states
    case Event(ProvisioningTimeout, _) =>
      stay()

    // Don't know what happened but at least inform about it
    case Event(Status.Failure(ex), _) =>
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
        case _ =>
      }
      stay()

    case Event(CloudMasterActorApi.CheckPrerequisites, _) =>
      checkerOpt match {
        case None =>
          logger.warn("Attempting to perform cloud connectivity check but checker is not implemented.")
        case Some(checker) =>
          logger.info("Starting cloud connectivity prerequisites check")
          // The check actor is given the original sender so it can reply to it directly.
          context.actorOf(CloudPrerequisitesCheckActor.props(checker, sender()))
      }
      stay()
  }

  // Only the first matching case runs. Associating -> Active must stay above `_ -> Active`,
  // because the connection was already opened on entering Associating and must not be opened
  // twice.
  onTransition {
    case MasterState.Active -> _ =>
      stopDataTransmission()

    //Provisioning Phase 2
    case MasterState.Provisioning -> MasterState.Provisioning.Associating =>
      withCurrentData { data =>
        openCloudConnection(data.deviceId, data.iotHubURL, data.certificate)
      }

    case MasterState.Provisioning.Associating -> MasterState.Active =>
      withCurrentData { data =>
        if (data.isOnline)
          startDataTransmission()
      }

    case MasterState.Provisioning.Associating -> other =>
      logger.info(s"Associating with tenant cancelled by going back to state '$other', closing cloud connection")
      stopDataTransmission()

    case _ -> MasterState.Active =>
      withCurrentData { data =>
        openCloudConnection(data.deviceId, data.iotHubURL, data.certificate)
      }
  }

  // A separate handler, so it runs on every transition alongside the one above. Entering Disabled
  // writes Disabled; every other transition derives the state from the new state data.
  onTransition {
    case _ -> MasterState.Disabled =>
      writeConnectionState(ConnectionState.Disabled)

    case _ -> _ =>
      updateConnectionState(nextStateData)
  }

  // Must follow startWith, when and onTransition so the initial state and handlers are in place.
  initialize()

}
