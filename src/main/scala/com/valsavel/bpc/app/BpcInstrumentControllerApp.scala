/*
 * Runs as an App whose constructor body performs startup. It loads the configuration and builds
 * the actor system, the event log, the information model root actor and the services, most of them
 * as lazy vals forced in the order of the statements at the end. The mixed-in components call back
 * into the protected hooks defined here during system initialization. The UnitModelsStarter actor
 * waits for the internal synchronization, starts the hardware layer, reports the units as done and
 * then starts the per-unit services. Remote access, cloud, persistence, notification bar and
 * identity logic all talk to the same root actor.
 */
package com.valsavel.bpc.app

import java.io.File

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import akka.util.Timeout
import com.renvaro.controller.cloud.CloudMasterActor
import com.renvaro.controller.cloud.api.app.ApplicationSecretProvider
import com.renvaro.controller.cloud.api.azure.AzureProvisioningComponentBase
import com.renvaro.controller.cloud.api.config.ConfigurableCloudModel
import com.renvaro.controller.cloud.certificate.FileBasedDeviceCertificateFactory
import com.renvaro.controller.cloud.config.InformationModelCloudConfig
import com.renvaro.controller.cloud.crypto.DefaultEncryptionKeyProvider
import com.renvaro.controller.common.histories.service.HistoryInitializationActor
import com.renvaro.controller.common.histories.service.HistoryInitializationActor.DeliverHistoryActor
import com.renvaro.controller.common.informationmodel.DefaultSystemInitializationSequence
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, ChannelElements, DateTimeElements, DeviceElements, FunctionSubElements, GeneralElements, NetworkElements, NotificationElements}
import com.renvaro.controller.common.informationmodel.constants.device.ComponentElements
import com.renvaro.controller.common.informationmodel.events.EventLogComponent
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.logic.NetworkServiceLogicComponent.{ServiceDefinition, ServiceEnablerParams}
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor._
import com.renvaro.controller.common.informationmodel.logic.maintenance.MaintenanceAndQualificationDevicesActor
import com.renvaro.controller.common.informationmodel.logic.{IncarnationIdLogicActor, NetworkServiceLogicComponent, SynchronizationComponent, SystemClockTask, UniqueIdentifierLogicActor}
import com.renvaro.controller.common.informationmodel.logic.watchdog.WatchDogActor
import com.renvaro.controller.common.informationmodel.logic.notifications.InternalChannelSuspensionLogic
import com.renvaro.controller.common.informationmodel.events.notification.{AiSchemeNavigationBlockSupport, NotificationBarActor}
import com.renvaro.controller.common.informationmodel.periodicfunctions.PeriodicFunctionDefinition
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path, PathElement}
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, SessionData, Write}
import com.renvaro.controller.common.informationmodel.variables.{SymbolListRegistryComponent, ValueType, VariableMetadata, VariableValue}
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider
import com.renvaro.controller.common.informationmodel.structure.definition.{ChildDefinition, VariableDefinition}
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import org.joda.time.{DateTime, DateTimeZone}
import com.renvaro.controller.common.localization.icu.ICUItemLocalizationComponent
import com.renvaro.controller.common.servicebinding.app.{AiAppWithUserManagementEnabledWebServices, AiAppWithWebServices}
import com.renvaro.controller.persistence.immediate.SQLiteJDBCSlickImmediatePersistenceComponent
import com.renvaro.controller.servicebinding.spray.utils.OptionalHistoryClientComponent
import com.renvaro.controller.sync.FunctionDataInitializingActor
import com.renvaro.controller.utils.akka.AkkaLoggingComponent
import com.renvaro.controller.utils.environment.PublishOnEventStreamFatalErrorRaiseComponent
import com.renvaro.controller.utils.net.NetworkAddressChangeListenerComponent
import com.renvaro.controller.utils.akka.remote.AkkaRemoteComponent
import com.renvaro.controller.utils.config.TypesafeNamespacedConfig
import com.renvaro.controller.utils.logging.{DefaultLogging, LoggerFactory}
import com.typesafe.config.{Config, ConfigFactory}
import com.valsavel.bpc.app.units.UnitNameAutomation
import com.valsavel.bpc.auth.InstrumentControllerUserManagement
import com.valsavel.bpc.cloud.BpcCloudConnectivityPrerequisitesChecks
import com.valsavel.bpc.config.BpcApplicationConfig
import com.valsavel.bpc.conversions.BpcConversions
import com.valsavel.bpc.constants.{BpcElements, BpcValues}
import com.valsavel.bpc.eeprompersistence.BpcEepromPersistenceComponent
import com.valsavel.bpc.export.BpcExportServiceActor
import com.valsavel.bpc.hal.HalActor
import com.valsavel.bpc.history.GlobalHistoryService
import com.valsavel.bpc.model.{BpcEventLogComponent, BpcInformationModel}
import com.valsavel.bpc.process.ProcessServiceActor
import com.valsavel.bpc.processrecords.impl.instrument.{BpcInstrumentProcessRecordsService, DefaultProcessHistoryServiceFactory}
import com.valsavel.bpc.hal.api.common.elements.ComponentTreeElements
import com.valsavel.bpc.hal.api.elements.CpuBoardElements
import com.valsavel.bpc.realm.{BpcDeviceRealm, BpcLeftUnitRealm, BpcRightUnitRealm, BpcSystemRealm, BpcUnitRealm, Position}
import com.valsavel.bpc.sensor.api.access.dosensor.DOSensorIMAccess
import com.valsavel.bpc.sensor.api.access.phsensor.PHSensorIMAccess
import com.valsavel.bpc.settings.RemoteSettingsActor
import com.valsavel.bpc.sync.{BpcFirmwareUpdateManager, BpcInternalSerialSynchronizationActor, TemperatureCompensationActor, VesselKitChangeActor}
import com.valsavel.bpc.synch.BpcMappings
import com.valsavel.bpc.synch.paths.internal.TemperatureMeasurementPaths
import com.valsavel.bpc.vvs.BpcVesselVariantSelectionProvider
import com.valsavel.bpc.zeroconf.api.common.services
import com.valsavel.controller.common.systeminformation.api.SystemInformationAccessProvider
import com.valsavel.controller.common.systeminformation.{EepromAccess, SystemInformation}

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.Try

/**
 * The instrument controller program: builds the actor system, the information model with its root
 * dispatcher, and every service, and lets the system initialization sequence start them in order.
 */
object BpcInstrumentControllerApp extends App
  with AkkaRemoteComponent
  with AkkaLoggingComponent
  with DefaultLogging
  with DefaultSystemInitializationSequence
  with SynchronizationComponent
  with EventLogComponent
  with InformationmodelConfigComponent
  with NetworkServiceLogicComponent
  with NetworkAddressChangeListenerComponent
  with AiAppWithUserManagementEnabledWebServices
  with OptionalHistoryClientComponent
  with SymbolListRegistryComponent
  with ICUItemLocalizationComponent
  with DefaultEncryptionKeyProvider
  with ApplicationSecretProvider
  with SystemInformationAccessProvider {

  /**
   * Also selects the config section the actor system is built from, so renaming it changes which
   * settings override the defaults.
   */
  protected def actorSystemName: String = "BpcICSystem"

  // the services read their settings (com.renvaro..., com.valsavel...) from the actor system's config,
  // so it sees the whole configuration (and -D settings) behind actor-systems.BpcICSystem
  override lazy val actorSystem: ActorSystem = ActorSystem(actorSystemName, config.getConfig(s"actor-systems.$actorSystemName").withFallback(config))

  // configuration
  lazy val config: Config = ConfigFactory.load()

  /**
   * Lazy, so the config is read only when something first needs it; loggerFactory comes from the
   * logging component.
   */
  lazy val applicationConfig = new BpcApplicationConfig(config, loggerFactory)

  /** The secret the encryption key is derived from; a setting, never part of the code. */
  lazy val applicationSecret: String = config.getString("com.valsavel.bpc.app.applicationSecret")

  /**
   * The same EepromAccess object also supplies the device values used by bpcModel and the module
   * values written in setupDeviceInformationInIM.
   */
  val systemInformationAccess = EepromAccess

  /**
   * Reads the actor system's settings rather than the plain config, so it sees the merged section
   * built for actorSystem.
   */
  object informationmodelConfig extends InformationmodelConfig with TypesafeNamespacedConfig {
    def config: Config = actorSystem.settings.config

    protected[this] implicit def loggerFactory: LoggerFactory = BpcInstrumentControllerApp.this.loggerFactory
  }

  implicit lazy val localization: ICUItemLocalization = new ICUItemLocalization

  def symbolListRegistry = BpcValues.symbolListRegistry

  // event log; it creates its actor under the name BpcValues gives it
  lazy val eventLog = new BpcEventLogComponent(actorSystem, informationModelRoot)

  /**
   * Reading this forces the eventLog lazy val, so the first call creates the event log actor.
   */
  def eventLogActor: ActorRef = eventLog.eventLogActor

  /**
   * Built on eventLogActor, so its first use also creates the event log.
   */
  implicit lazy val eventSink: EventSink = new BpcInstrumentControllerEventSink(eventLogActor)

  // model
  lazy val cloudModel = new ConfigurableCloudModel(InformationModelCloudConfig(config))

  /**
   * The device type id and serial number are taken from EepromAccess when the model is first
   * needed and are always wrapped in Some.
   */
  lazy val bpcModel = new BpcInformationModel(
    actorSystem, cloudModel,
    typeIdOpt = Some(EepromAccess.eepromDeviceTypeId.value),
    serialNumberOpt = Some(EepromAccess.eepromDeviceSerial.value))

  // the devices' Components domain is left out: the hardware layer creates it (HalActor.initializeHal)
  def informationModelDefinition = bpcModel.mutableModelDefinition

  // root dispatcher
  lazy val informationModelRoot: ActorRef = actorSystem.actorOf(informationModelProps, BpcValues.RemoteInformationmodelActorName)

  /**
   * Both unit realms, in the order left then right; unitStateLogicProps and startUnitServices
   * iterate over this sequence.
   */
  private[this] val units: Seq[BpcUnitRealm] = Seq(BpcLeftUnitRealm, BpcRightUnitRealm)

  // internal synchronization with the firmware update (started below as "InternalSynch")
  protected def internalSynchProps: Option[Props] = Some(BpcFirmwareUpdateManager.props(
    informationModelRoot,
    Props(new BpcInternalSerialSynchronizationActor(informationModelRoot)),
    BpcValues.valueTypeRegistry,
    BpcValues.symbolListRegistry,
    applicationConfig))

  /**
   * No external functions are started for this device.
   */
  protected def externalFunctionsProps(config: SystemConfig): Option[Props] = None

  // history
  lazy val globalHistoryService: ActorRef = actorSystem.actorOf(GlobalHistoryService.props(informationModelRoot), BpcValues.HistoryServiceActorName)

  /**
   * Forces globalHistoryService if it does not exist yet.
   */
  protected def optionalHistoryActor: Option[ActorRef] = Some(globalHistoryService)

  /**
   * Creates the initialization actor and at once hands it the global history service, which this
   * also forces into existence.
   */
  protected[this] lazy val historyInitActor: ActorRef = {
    val ref = actorSystem.actorOf(HistoryInitializationActor.props, "HistoryInitialization")
    ref ! DeliverHistoryActor(globalHistoryService)
    ref
  }

  /**
   * Passes a callback that does nothing and the empty path as the base.
   */
  protected[this] lazy val functionDataInitializingActor: ActorRef = actorSystem.actorOf(
    FunctionDataInitializingActor.props(_ => (), Path.empty, informationModelRoot), "FunctionDataInitializing")

  // unit models: the model definition holds both units already, so no builder runs; the starter
  // below starts the hardware layer and reports the units once the internal synchronization is up.
  protected[this] def needsUnitModelBuilder: Boolean = false

  /**
   * Empty, because needsUnitModelBuilder is false.
   */
  protected[this] def unitModelBuilderPropsByName: Map[String, Props] = Map.empty

  /**
   * The starter works in two steps. On InternalSyncInitialized it starts the hardware layer and
   * afterwards announces each unit and then AllUnitModelsReady to the root. When it receives
   * AllUnitModelsReady it starts the unit services and stops itself.
   */
  override protected[this] def applicationSpecificStarters: Map[String, Props] = Map(
    "UnitModelsStarter" -> Props(new Actor {
      def receive: Receive = {
        case InternalSyncInitialized =>
          // the units are complete once the hardware layer's components tree is in the model
          import context.dispatcher
          // onComplete ignores the result, so the units are reported even when initializeHal
          // fails; the imported dispatcher runs the callback.
          HalActor.initializeHal(informationModelRoot, actorSystem, logger, BpcMappings(), eventSink)(informationmodelConfig, localization).onComplete { _ =>
            bpcModel.units.foreach(unit => informationModelRoot ! UnitModelDone(unit.basePath))
            informationModelRoot ! AllUnitModelsReady(EmptyConfig)
          }
        case AllUnitModelsReady(_) =>
          startUnitServices()
          // Stopping after the first AllUnitModelsReady means this actor starts the unit services
          // at most once.
          context.stop(self)
      }
    }))

  protected[this] def installedFunctionsOrderingProps: Map[String, Props] = Map.empty

  /**
   * One mapping actor per unit and state mapping. For a unit named U and a target ending in S, the
   * key is UProcessStateToS. Duplicate keys would collapse in toMap, which keeps the last one.
   */
  protected[this] def unitStateLogicProps: Map[String, Props] = units.flatMap(unit => BpcConversions.unitStateMappings(unit).map(mapping =>
    s"${unit.name}ProcessStateTo${mapping.target.path.last}" -> mapping.pathMappingActorProps(informationModelRoot))).toMap

  protected[this] def aggregateAlarmLogicProps: Map[String, Props] = Map.empty

  protected[this] def periodicFunctions: Seq[PeriodicFunctionDefinition] = Seq.empty

  // persistence
  protected[this] def startImmediatePersistence(): Unit =
    // The component is created only for its side effects and is not kept; its registries are the
    // same ones BpcValues gives the rest of the program.
    new SQLiteJDBCSlickImmediatePersistenceComponent(actorSystem, informationModelRoot) with PublishOnEventStreamFatalErrorRaiseComponent {
      implicit protected[this] def loggerFactory: LoggerFactory = BpcInstrumentControllerApp.this.loggerFactory
      def symbolListRegistry = BpcValues.symbolListRegistry
      def valueTypeRegistry = BpcValues.valueTypeRegistry
    }

  // the controller module has the CPU module's layout; its General node holds its own EEPROM values
  protected[this] def setupDeviceInformationInIM(): Unit = {
    // The path runs from the device base through Components, the CPU board and Components again to
    // the controller module element.
    val module = BpcDeviceRealm.basePath / DeviceElements.ComponentsElement / ComponentTreeElements.CpuBoardElement / DeviceElements.ComponentsElement / CpuBoardElements.InstrumentControllerSomElement
    SystemInformation.startSynchronizingCpuModule(actorSystem, informationModelRoot, module)
    // Puts a subject id in implicit scope for the Write messages below.
    implicit val subjectId = SessionData.defaultSystem.subjectId
    Seq(ComponentElements.TypeIdElement -> EepromAccess.moduleId, GeneralElements.SerialNumberElement -> EepromAccess.moduleSerial,
      GeneralElements.IncarnationNumberElement -> EepromAccess.incarnationNumber).foreach { case (element, value) =>
      // Each pair becomes a write of the value to General/element under the module, sent with the
      // default system session and with no reply awaited.
      informationModelRoot ! AddressedV2(module / BaseElements.GeneralElementName / element, SessionData.defaultSystem, Write(value))
    }
  }

  protected[this] def startEepromPersistence(): Unit = {
    // Constructed only for its side effects; the initialized message is sent right after
    // construction, not after any confirmation from the persistence.
    new BpcEepromPersistenceComponent(actorSystem, informationModelRoot)
    informationModelRoot ! EEPROMPersistenceInitialized
  }

  /**
   * There is no fatal error screen, so there is nothing to update.
   */
  protected[this] def startFatalErrorScreenUpdater(): Unit = {}

  private[this] val deviceTimePath = BpcDeviceRealm.basePath / DateTimeElements.TimeElement

  protected[this] def startSystemClock(): Unit = {
    // The local-time task targets the time node itself, and the nano-time task targets its UpTime
    // child.
    SystemClockTask.localTime(informationModelRoot, deviceTimePath)(actorSystem, actorSystem.dispatcher)
    SystemClockTask.nanoTime(informationModelRoot, deviceTimePath / DateTimeElements.UpTimeElement)(actorSystem, actorSystem.dispatcher)
  }

  // the model gives the AI controller module no type id or serial number, so the device's pair stands in for it;
  // the logic binds with the first network addresses (its MAC fallback), which the listener sends at once
  protected[this] def startSystemIdLogic(): Unit = {
    val general = BpcDeviceRealm.basePath / BaseElements.GeneralElementName
    val typeIdPath = (general / ComponentElements.TypeIdElement).canonicalized
    val serialNumberPath = (general / GeneralElements.SerialNumberElement).canonicalized
    // The device's type id and serial number paths are passed for both pairs of parameters; the
    // actor is registered as a consumer of network address changes.
    networkChangeListener.addConsumer(actorSystem.actorOf(UniqueIdentifierLogicActor.props(informationModelRoot,
      BaseElements.IdElement.toPath.canonicalized, typeIdPath, serialNumberPath, typeIdPath, serialNumberPath), "SystemIdLogic"))
  }

  /**
   * Keeps the incarnation id at the top-level IncarnationId path.
   */
  override protected[this] def startIncarnationIdLogic(): Unit =
    actorSystem.actorOf(IncarnationIdLogicActor.props(informationModelRoot, BaseElements.IncarnationIdElement.toPath), "IncarnationIdLogic")

  /**
   * Maintenance and qualification devices are kept under the top-level Devices path.
   */
  protected[this] def startMaintenanceAndQualificationLogic(): Unit =
    actorSystem.actorOf(MaintenanceAndQualificationDevicesActor.props(informationModelRoot, BaseElements.DevicesElement.toPath), "MaintenanceAndQualification")

  /**
   * The NTP server setting lives under the device time node.
   */
  protected[this] def ntpServerInformationModelPath: Path = deviceTimePath / DateTimeElements.NTPServerElement

  // a first start (new settings database) begins with the remote access services on, as the manager's default says
  protected[this] def checkApplicationVersion(newDatabaseFileCreated: Boolean): Unit =
    // Only on a new database; an existing database keeps its stored enabled state. The value is
    // written as a Boolean with the default system session.
    if (newDatabaseFileCreated) informationModelRoot ! AddressedV2(BaseElements.NetworkElement / NetworkElements.RemoteAccessElement / FunctionSubElements.EnabledElement,
      SessionData.defaultSystem, Write(VariableValue(RemoteAccessServiceManager.defaultRemoteEnabledState)(ValueType.BooleanValueType)))

  // the controller has no display of its own: its notification bar is shown in the log; the audible and visual
  // channels (no board function behind them) follow their commands, the bar's mute suspends the audible one
  protected[this] def initNotificationBar(): Unit = {
    // One suspension logic actor per channel, named after the channel plus Channel, each given the
    // device up-time path.
    Seq(ChannelElements.AudibleAlarmElement, ChannelElements.VisualAlarmElement).foreach { channel =>
      actorSystem.actorOf(InternalChannelSuspensionLogic.props(channel.toString, informationModelRoot, None, BpcSystemRealm,
        (deviceTimePath / DateTimeElements.UpTimeElement).canonicalized), channel + "Channel")
    }
    // The bar's UI model is only logged at info level.
    actorSystem.actorOf(NotificationBarActor.props(informationModelRoot, userManagement,
      BaseElements.EventLogElement / NotificationElements.NotificationsElement,
      uiModel => logger.info(s"Notification bar: $uiModel"), 3.seconds, new AiSchemeNavigationBlockSupport), "NotificationBar")
  }

  // cloud
  override protected[this] def cloudLogicPropsByName: Map[String, Props] = Map(
    CloudMasterActor.DefaultName -> CloudMasterActor.propsV3(
      informationModelRoot,
      FileBasedDeviceCertificateFactory.fromConfig(config, encryptionKey, defaultProvider),
      // the device provisioning service and the hub connection: the classes these settings name (Azure's by default)
      Class.forName(config.getString("com.valsavel.bpc.cloud.provisioningComponent")).newInstance().asInstanceOf[AzureProvisioningComponentBase],
      BpcValues,
      new BpcCloudConnectivityPrerequisitesChecks(informationModelRoot, Timeout(5.seconds), logger),
      historyActorFuture = Future.successful(globalHistoryService),
      connectionFactory = Class.forName(config.getString("com.valsavel.bpc.cloud.connectionFactory")).newInstance().asInstanceOf[CloudMasterActor.AzureConnectionFactory]))

  // remote access: web (9080) and OPC (9083) services are started by the manager when remote access is on
  lazy val remoteAccessServiceManager: ActorRef = actorSystem.actorOf(RemoteAccessServiceManager.props(
    informationModelRoot,
    BaseElements.NetworkElement / NetworkElements.RemoteAccessElement,
    Seq(ServiceDefinition(BpcElements.RESTServiceElement.toString, options.getOrElse(AiAppWithWebServices.WebPort, AiAppWithWebServices.DefaultWebPort).toInt, "/", (params: ServiceEnablerParams) => if (params.remoteAccessIsEnabled) startWebServices(params) else stopWebServices()),
      // the OPC service starts and stops with the web service; its node holds the time of the last OPC client write (OPCWriteListenerActor)
      ServiceDefinition(BpcElements.OPCServiceElement.toString, options.getOrElse(AiAppWithWebServices.OpcPort, AiAppWithWebServices.DefaultOpcPort).toInt, "", _ => (),
        extraChildren = Seq(ChildDefinition(BpcElements.LastRemoteAccessTimestampElement, VariableDefinition(
          VariableMetadata[DateTime](immediatePersistence = false, writeable = false)(ValueType.DateTimeValueType),
          VariableValue(DateTime.now(DateTimeZone.UTC), quality = Quality.BadWaitingForInitialData)(ValueType.DateTimeValueType)
        )(ItemActorFactoryProvider.variableActorFactoryProvider))))),
    None), "RemoteAccessServiceManager")

  /**
   * A plain listener with no overrides; the system id logic and the remote access service manager
   * register as its consumers.
   */
  override protected[this] lazy val networkChangeListener: NetworkAddressChangeListener = new NetworkAddressChangeListener {}

  // the service manager publishes the services' addresses it gets from here
  def registerNetworkChangeListener(): Unit = networkChangeListener.addConsumer(remoteAccessServiceManager)

  /**
   * Does nothing; registered consumers are not removed here.
   */
  def unregisterNetworkChangeListener(): Unit = {}

  /**
   * Lazy; it is built from the same root actor, event sink, dispatcher and localization as the
   * rest of the program.
   */
  override protected[this] lazy val userManagement = new InstrumentControllerUserManagement(
    actorSystem, informationModelRoot, eventSink, actorSystem.dispatcher, localization)

  /**
   * The process records get a history service factory over the same root actor and global history
   * service.
   */
  lazy val processRecordsService = new BpcInstrumentProcessRecordsService(
    actorSystem, applicationConfig, informationModelRoot, eventLogActor,
    new DefaultProcessHistoryServiceFactory(actorSystem, informationModelRoot, globalHistoryService, applicationConfig), loggerFactory)

  /**
   * Lazy; the process services and the kit change actors of both units share it.
   */
  lazy val vesselVariantSelectionProvider = new BpcVesselVariantSelectionProvider()(actorSystem.dispatcher, logger)

  /**
   * Runs after all units are ready. It starts both process services, one kit change actor per
   * unit, four temperature compensation actors, unit naming, the watchdog and the OPC write
   * listener, then writes the service contact list.
   */
  private[this] def startUnitServices(): Unit = {
    actorSystem.actorOf(ProcessServiceActor.props(BpcLeftUnitRealm, informationModelRoot, processRecordsService, applicationConfig, vesselVariantSelectionProvider), BpcValues.LeftProcessServiceName)
    actorSystem.actorOf(ProcessServiceActor.props(BpcRightUnitRealm, informationModelRoot, processRecordsService, applicationConfig, vesselVariantSelectionProvider), BpcValues.RightProcessServiceName)
    units.foreach { unit =>
      // These actors get no name, so the actor system generates their names.
      actorSystem.actorOf(VesselKitChangeActor.props(informationModelRoot, unit, vesselVariantSelectionProvider, eventSink))
    }
    // each sensor of a unit gets the unit's culture temperature for its compensation
    for {
      (position, tm) <- Seq(Position.Left -> TemperatureMeasurementPaths.Left, Position.Right -> TemperatureMeasurementPaths.Right)
      // Two positions times two sensor indices give four actors, each named from the position and
      // the base name plus the index.
      sensorIndex <- Seq(PHSensorIMAccess.universalSensorIndex, DOSensorIMAccess.universalSensorIndex)
    } actorSystem.actorOf(TemperatureCompensationActor.props(informationModelRoot, position.snsPath / BaseElements.numberedElement(sensorIndex), tm.tmPath),
      position.name("TemperatureCompensation" + sensorIndex))
    actorSystem.actorOf(UnitNameAutomation.props(informationModelRoot, units.toSet), "UnitNameAutomation")
    // the main board's firmware watchdog (DM bus, unit 1), in the internal model once the units are ready
    actorSystem.actorOf(WatchDogActor.props(informationModelRoot, BpcDeviceRealm.BusPath.DM / PathElement("1")), "WatchDog")
    actorSystem.actorOf(OPCWriteListenerActor.props(informationModelRoot), "OPCWriteListener")
    BPCServiceContacts.writeInitialServiceContactListToInfoModel(informationModelRoot)
  }

  // ---------------------------------------------------------------------------------------------
  // Start
  // ---------------------------------------------------------------------------------------------
  CloudConfig.checkAlternative(isEngineeringBuild, Try(config.getString("com.renvaro.controller.cloud.externalConfigPath")).getOrElse(""))(actorSystem.dispatcher, logger)
  // Evaluating a lazy val on its own forces its creation; these lines fix the start order: event
  // log, root, internal synchronization, history, then the other actors.
  eventLog
  informationModelRoot
  startInternalSynch()
  globalHistoryService
  historyInitActor
  actorSystem.actorOf(RemoteSettingsActor.props, BpcValues.RemoteSettingsActor)
  // The export service is given the JVM temporary directory.
  actorSystem.actorOf(BpcExportServiceActor.props(BpcExportServiceActor.Params(
    informationModelRoot, globalHistoryService, new File(System.getProperty("java.io.tmpdir")), informationmodelConfig,
    applicationConfig, processRecordsService, None, None)), BpcValues.ExportServiceActorName)
  // Announces certificate deployment with the CertificateDeployment service definition.
  actorSystem.actorOf(CertificateDeploymentAnnouncementActor.props(informationModelRoot, services.CertificateDeployment), "CertificateDeploymentAnnouncement")
  // Forced here; registerNetworkChangeListener then adds it as a consumer of address changes.
  remoteAccessServiceManager
  registerNetworkChangeListener()
  initNotificationBar()
}
