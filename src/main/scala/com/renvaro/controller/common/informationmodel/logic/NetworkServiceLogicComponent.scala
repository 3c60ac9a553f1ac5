/*
 * Turns information-model state into start and restart decisions for network services through two
 * layers of actors. A manager actor first asks the model to create one node per visible service
 * under the remote-access element; once all succeed it messages itself, spawns one logic child per
 * service, and subscribes to the remote-enabled flag, the production-access state, the
 * extended-logging deadline and the system name. It keeps the latest Good-quality value of each
 * and, once all three state values are known, fans out StartService to its children, while address
 * updates and name changes make the children rebuild URLs or restart. Each child debounces these
 * requests on a single rescheduled timer before calling its service's enabler function and writing
 * the service URLs back to the model.
 */
package com.renvaro.controller.common.informationmodel.logic

import akka.actor._
import akka.pattern.ask
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.constants._
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.structure.definition.{ChildDefinition, VariableDefinition}
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.symbollists.{ProductionAccess, Quality}
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.akka.{AkkaLogging, RichActorRef}
import com.renvaro.controller.utils.logging.Logger
import com.renvaro.controller.utils.net.{AddressesUpdated, NetworkAddressChangeListenerComponent}
import org.joda.time.{DateTime, DateTimeZone}

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration._
import scala.util.{Failure, Success}

/** This component takes care of enabling network services. It will enable or disable them when the RemoteAccess element or
  * the production state changes.
  */
trait NetworkServiceLogicComponent { this: InformationmodelConfigComponent with NetworkAddressChangeListenerComponent =>

  import NetworkServiceLogicComponent._

  /**
    *
    * @param informationModelRoot root actor of the information model. All messages to the information model will be sent to this actor.
    * @param remoteAccessPath Path to the remote service information model element.
    * @param services this Sequence contains the services and their parameters.
    */
  private[this] class RemoteAccessServiceManager(
                                                  val informationModelRoot: ActorRef,
                                                  remoteAccessPath: Path,
                                                  services: Seq[ServiceDefinition],
                                                  tlsSetup: Option[TlsStarterParameter => Unit],
                                                  productionAccessPath: Path,
                                                  namePath: Path
                                                ) extends Actor with AkkaLogging {
    // general information

    private[this] val visibleServices = services.filter(_.isVisible)

    //service actors array
    private[this] var networkServiceLogicActors: Seq[ActorRef] = Seq.empty

    /**
     * Last host info from a non-empty address update; StartRemoteAccessServiceManager replays it
     * to the children, and it stays None until such an update arrives.
     */
    private[this] var recentAddresses: Option[HostInfo] = None

    //Mode information and paths
    private[this] var productionAccessState: Option[ProductionAccess.State.Symbol] = None
    /**
     * Stays None until a Good-quality value arrives; startServices sends StartService only when
     * this and the other two state fields are all Some, while the TLS setup call falls back to
     * false.
     */
    private[this] var remoteEnabledState: Option[Boolean] = None
    /**
     * Derived from the extended-logging deadline rather than read directly: true while the
     * deadline lies in the future, then set to false by the DisableExtendedLogging timer.
     */
    private[this] var extendedLoggingState: Option[Boolean] = None
    /**
     * The Changed cases match these paths by equality through backquoted patterns, so a change is
     * recognised only if its path equals this canonicalized form.
     */
    private[this] val RemoteAccessEnabledPath = (remoteAccessPath / FunctionSubElements.EnabledElement).canonicalized
    private[this] val ProductionAccessStatePath = (productionAccessPath / FunctionSubElements.StateElement).canonicalized
    private[this] val ExtendedLoggingUntilPath = (remoteAccessPath / NetworkElements.ExtendedLoggingUntilElement).canonicalized

    /**
     * Pending timer that sends DisableExtendedLogging at the current deadline; every new deadline
     * cancels it and either replaces it or clears it.
     */
    private[this] var disableExtLoggingSchedulerOpt: Option[Cancellable] = None

    //Service information and paths
    private[this] val servicesPath: CanonicalPath = (remoteAccessPath / NetworkElements.ServicesElement).canonicalized

    /**
     * When the global remote-enabled flag changes, the same value is written to each of these, so
     * every visible service's Enabled node mirrors the switch; hidden services have no node here.
     */
    val visibleServiceEnabledPaths: Seq[Path] = visibleServices.map(s => servicesPath / PathElement(s.name) / FunctionSubElements.EnabledElement)

    /**
     * Runs the Future.sequence and onComplete callbacks below.
     */
    implicit val ec: ExecutionContext = context.dispatcher
    /**
     * One Create ask per visible service, sent during construction with the configured ask
     * timeout; the combined future fails if any single ask fails or times out, and with no visible
     * services it succeeds at once.
     */
    val servicesCreatedF = locally {
      import informationmodelConfig.timeout.informationModelAsk
      Future.sequence(
        visibleServices.map(s => informationModelRoot ? AddressedV2(servicesPath, SessionData.defaultSystem, Create(serviceElement(s))))
      )
    }

    // The callback runs on a dispatcher thread outside the actor's message handling, so it only
    // logs and sends messages to self; on failure the PoisonPill stops the actor after the
    // messages already queued.
    servicesCreatedF.onComplete {
      // Will be executed when the nodes were created
      case Success(_) =>
        self ! ServiceNodesCreated
      case Failure(_) =>
        logger.error("Could not create service entries in information model.")
        self ! PoisonPill
    }

    /**
      * This method contains the logic that handles the changes of the arguments of the enabler function.
      * This function will be executed when a new message arrives
      */
    def receive = {
      // Children and subscriptions wait for this message so that service nodes exist before any
      // child tries to write URLs into them.
      case ServiceNodesCreated =>
        startServiceLogicAndSubscriptions()

      // Matches only when the second field of Changed is defined and the value has Good quality,
      // then restarts every child; a child whose state is still incomplete ignores the restart.
      case Changed(`namePath`, Some(_), value: VariableValue[_]) =>
        if (value.quality == Quality.Good) {
          networkServiceLogicActors.foreach(_ ! RestartService)
        }

      // Accepts the first Good value or any Good value that differs from the stored one; non-Good
      // values leave the state untouched. Example: stored Some(true), new Good false gives
      // Some(false), one write per visible service, then startServices.
      case Changed(`RemoteAccessEnabledPath`, _, value@ValueOnly(remoteEnabled: Boolean)) =>
        if (remoteEnabledState.fold(true)(_ != remoteEnabled) && value.quality == Quality.Good) {
          logger.debug("RemoteAccess enabled state changed to " + remoteEnabled)
          remoteEnabledState = Some(remoteEnabled)
          // The write reuses the change's subjectId for its session, so the mirrored Enabled
          // values carry the same subject as the original change.
          visibleServiceEnabledPaths.foreach(path => informationModelRoot !<- AddressedV2(path, DefaultSessionData(value.subjectId), Write(value)))
          startServices()
        }

      // Same acceptance rule as the remote-enabled case: only the first or a differing Good value
      // updates the state and triggers startServices.
      case Changed(`ProductionAccessStatePath`, _, value@ValueOnly(prodMode: ProductionAccess.State.Symbol)) =>
        if (productionAccessState.fold(true)(_ != prodMode) && value.quality == Quality.Good) {
          logger.debug("Production mode changed to " + prodMode.name)
          productionAccessState = Some(prodMode)
          startServices()
        }

      // The timer is cancelled and recomputed before the quality check, so even a non-Good value
      // reschedules it. Example: a deadline 90 s ahead gives delay 90000 ms, a scheduled
      // DisableExtendedLogging and true; a past deadline gives false and no timer.
      case Changed(`ExtendedLoggingUntilPath`, _, value@ValueOnly(time: DateTime)) =>
        disableExtLoggingSchedulerOpt.foreach(_.cancel())

        val now = DateTime.now(DateTimeZone.UTC)
        val delay = time.getMillis - now.getMillis

        val extendedLogging = if (delay > 0) {
          disableExtLoggingSchedulerOpt = Some(
            context.system.scheduler.scheduleOnce(delay.millis, self, DisableExtendedLogging)
          )
          true
        } else {
          disableExtLoggingSchedulerOpt = None
          false
        }

        if (extendedLoggingState.fold(true)(_ != extendedLogging) && value.quality == Quality.Good) {
          logger.debug("Extended logging changed to " + extendedLogging)
          extendedLoggingState = Some(extendedLogging)
          startServices()
        }

      // Sets false and calls startServices unconditionally, even when the state was already false.
      case DisableExtendedLogging =>
        disableExtLoggingSchedulerOpt = None
        extendedLoggingState = Some(false)
        startServices()

      // Empty interface maps are ignored and keep the previous addresses; otherwise names come
      // from the map keys and all IPv4 addresses are flattened into one list.
      case AddressesUpdated(newInterfaces) if newInterfaces.nonEmpty =>
        handleAddressUpdate(
          HostInfo(
            newInterfaces.keys.toSeq,
            newInterfaces.values.flatMap(_.ipv4Addresses).toSeq
          )
        )

      // Runs TLS setup with forceCreateCertificate set, then restarts every child so it calls its
      // enabler again with its last parameters.
      case ForceCreateCertificate =>
        logger.debug("IP address updated, sending new service information to the network service logic actors.")
        tlsSetup.foreach(_(TlsStarterParameter(remoteEnabledState.getOrElse(false), forceCreateCertificate = true)))
        networkServiceLogicActors.foreach(_ ! RestartService)

      // Calls TLS setup and replays the last known addresses; before any address update only the
      // TLS call happens.
      case StartRemoteAccessServiceManager =>
        tlsSetup.foreach(_(TlsStarterParameter(remoteEnabledState.getOrElse(false), forceCreateCertificate = false)))
        networkServiceLogicActors.foreach(actor => recentAddresses.foreach(hostInfo => actor ! UpdateServiceInformation(hostInfo)))
    }

    /**
     * Stores the addresses before forwarding them so a later StartRemoteAccessServiceManager can
     * replay the same info.
     */
    private def handleAddressUpdate(hostInfo: HostInfo): Unit = {
      logger.debug("IP address updated, sending new service information to the network service logic actors.")
      tlsSetup.foreach(_(TlsStarterParameter(remoteEnabledState.getOrElse(false), forceCreateCertificate = false)))
      recentAddresses = Some(hostInfo)
      networkServiceLogicActors.foreach(_ ! UpdateServiceInformation(hostInfo))
    }

    /**
     * TLS setup runs on every call, even before all state is known. Example: remote and production
     * state known but extended logging still None means only the TLS call happens and no
     * StartService is sent.
     */
    private def startServices(): Unit = {
      tlsSetup.foreach(_(TlsStarterParameter(remoteEnabledState.getOrElse(false), forceCreateCertificate = false)))
      for {
        prodMode <- productionAccessState
        remoteState <- remoteEnabledState
        extLogging <- extendedLoggingState
      } {
        networkServiceLogicActors.foreach(_ ! StartService(remoteState, prodMode, extLogging))
      }
    }

    /**
     * Children are created for all services, visible or not; hidden services still get enabler
     * calls but never write URLs.
     */
    private[this] def startServiceLogicAndSubscriptions(): Unit = {
      // Start a logic childActor for each service
      networkServiceLogicActors = services map ( x => startRemoteServiceLogicActor(remoteAccessPath, x))

      informationModelRoot ! AddressedV2(RemoteAccessEnabledPath, SessionData.defaultSystem, Subscribe())
      informationModelRoot ! AddressedV2(ProductionAccessStatePath, SessionData.defaultSystem, Subscribe())
      informationModelRoot ! AddressedV2(ExtendedLoggingUntilPath, SessionData.defaultSystem, Subscribe())
      informationModelRoot ! AddressedV2(namePath, SessionData.defaultSystem, Subscribe())
    }

    /**
     * Builds the same service path as servicesPath plus the service name, but from the
     * non-canonicalized remoteAccessPath.
     */
    private[this] def startRemoteServiceLogicActor(remoteAccessPath: Path, service: ServiceDefinition) = {
      //TODO: Handle exception, if InformationModelActor can't be found.

      val remoteServicePath =
        remoteAccessPath / NetworkElements.ServicesElement / PathElement(service.name)

      context.actorOf(
        NetworkServiceLogicActor.props(
          informationModelRoot,
          remoteServicePath,
          service.port,
          service.urlDocumentRoot,
          service.serviceEnabler,
          service.protocolPrefix,
          service.isVisible
        )
      )
    }

    /**
      * This method generates the Service object for the information model
      *
      * @return childDefinition
      */
    private[this] def serviceElement(service: ServiceDefinition): ChildDefinition = ChildDefinition(
      ChildReference(service.name),
      DomainDefinition(
        "Information about the " + service.name + " service.",
        Seq(
          ChildDefinition(
            NetworkElements.UrlsElement,
            VariableDefinition(
              VariableMetadata[Seq[String]](
                immediatePersistence = false,
                writeable = false
              )(ValueType.seqValueTypeOf(ValueType.StringValueType)),
              VariableValue(Seq[String](), quality = Quality.BadWaitingForInitialData)(ValueType.seqValueTypeOf(ValueType.StringValueType))
            )(ItemActorFactoryProvider.variableActorFactoryProvider)
          ),
          ChildDefinition(
            NetworkElements.ExtendedLoggingUntilElement,
            VariableDefinition(
              metadata = VariableMetadata[DateTime](
                immediatePersistence = false,
                writeable = false
              )(ValueType.DateTimeValueType),
              VariableValue(DateTime.now(DateTimeZone.UTC), quality = Quality.BadWaitingForInitialData)(ValueType.DateTimeValueType)
            )(ItemActorFactoryProvider.variableActorFactoryProvider)
          ),
          ChildDefinition(
            FunctionSubElements.EnabledElement,
            VariableDefinition(
              VariableMetadata[Boolean](
                immediatePersistence = false,
                writeable = false
              )(ValueType.BooleanValueType),
              VariableValue(false, quality = Quality.BadWaitingForInitialData)(ValueType.BooleanValueType)
            )(ItemActorFactoryProvider.variableActorFactoryProvider)
          )
        ) ++ service.extraChildren
      )(ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider)
    )
  }

  object RemoteAccessServiceManager {
    val defaultRemoteEnabledState = true
    /**
     * Used when props is called without a production-access path.
     */
    val defaultProductionAccessPath: Path = Path.empty / BaseElements.NetworkElement / NetworkElements.ProductionAccessElement
    /**
     * Used when props is called without a name path; changes at this path make all children
     * restart.
     */
    val defaultSystemNamePath: Path = Path.empty / BaseElements.NameElement

    def props(
               informationModelRoot: ActorRef,
               remoteAccessPath: Path,
               services: Seq[ServiceDefinition],
               tlsSetup: Option[TlsStarterParameter => Unit],
               productionAccessPath: Path = defaultProductionAccessPath,
               namePath: Path = defaultSystemNamePath
             ): Props = Props(new RemoteAccessServiceManager(
      informationModelRoot: ActorRef,
      remoteAccessPath: Path,
      services: Seq[ServiceDefinition],
      tlsSetup,
      productionAccessPath,
      namePath
    ))
  }

  /**
    * This actor decides when a service needs to be started / stopped.
    * @param informationModelRoot reference to the information model root
    * @param servicePath the path in the information model to the service directory
    * @param port the port on which we should try to start the service
    * @param urlDocumentRoot the document root used by the service. Only relevant for URL generation (e.g. index.html)
    * @param startService function that enables the service.
    * @param protocolPrefix prefix of the url
    */
  private[this] class NetworkServiceLogicActor(
                                                override val informationModelRoot: ActorRef,
                                                servicePath: Path,
                                                port: Int,
                                                urlDocumentRoot: String,
                                                startService: ServiceEnablerParams => Unit,
                                                protocolPrefix: String,
                                                isVisible: Boolean
                                              ) extends Actor with InformationModelComponent with AkkaLogging{
    import NetworkServiceLogicActor._
    /**
     * Used by the scheduler calls in delayedExecution.
     */
    implicit val ec: ExecutionContext = context.dispatcher

    /**
     * Holds the only pending delayed action, so each new request cancels the previous one.
     * Example: StartService at 0 s and another at 4 s lead to one enabler call at 14 s with the
     * second parameters.
     */
    private[this] var forwarderCancellable: Option[Cancellable] = None

    /**
     * Gives each child its own logger, named after the last element of its service path.
     */
    override val logger: Logger = loggerFactory(getClass.getSimpleName + "_" + servicePath.last.toString)

    //Last start parameters
    private[this] var currentRemoteAccessEnabled: Option[Boolean] = None
    /**
     * The URL list node that updateServiceUrls writes into.
     */
    private[this] val UrlPath = (servicePath / NetworkElements.UrlsElement).canonicalized
    private[this] var currentProductionAccessState: Option[ProductionAccess.State.Symbol] = None
    private[this] var currentExtendedLoggingEnabled: Option[Boolean] = None
    /**
     * Empty until the first UpdateServiceInformation, so a StartService that runs earlier writes
     * an empty URL list.
     */
    private[this] var serviceUrls: Seq[String] = Seq.empty

    /**
      * the receive function
      */
    def receive = {
      // Runs the scheduled block on the actor's own message handling, so it can read and change
      // fields without extra synchronisation.
      case RunDelayed(f) =>
        f()

      case UpdateServiceInformation(hostInfo) =>
        // The IP addresses changed, so restart the service
        serviceUrls = (hostInfo.names ++ hostInfo.addresses)
          .map(adr => s"$protocolPrefix://$adr:$port/$urlDocumentRoot")

        for {
          remoteAccess <- currentRemoteAccessEnabled
          prodMode <- currentProductionAccessState
          extLogging <- currentExtendedLoggingEnabled
        } {
          delayedExecution(addressChangeGraceTime) {
            startService(ServiceEnablerParams(remoteAccess, prodMode, extLogging))
            updateServiceUrls()
          }
        }

      // Stores the parameters first so later restarts and address changes can reuse them, then
      // waits the shorter 10 s grace time.
      case StartService(remoteAccess, prodMode: ProductionAccess.State.Symbol, extLogging) =>
        // A parameter changed, so restart the service with the new parameters
        currentRemoteAccessEnabled = Some(remoteAccess)
        currentProductionAccessState = Some(prodMode)
        currentExtendedLoggingEnabled = Some(extLogging)
        delayedExecution(accessModeChangeGraceTime) {
          startService(ServiceEnablerParams(remoteAccess, prodMode, extLogging))
          updateServiceUrls()
        }

      // Reuses the last stored parameters; before the first StartService there are none and
      // nothing is scheduled.
      case RestartService =>
        for {
          prodAccessState <- currentProductionAccessState
          remoteAccess <- currentRemoteAccessEnabled
          extLogging <- currentExtendedLoggingEnabled
        } {
          delayedExecution(accessModeChangeGraceTime) {
            startService(ServiceEnablerParams(remoteAccess, prodAccessState, extLogging))
            updateServiceUrls()
          }
        }
    }

    /**
     * Only visible services have a service node, so hidden ones skip the write.
     */
    private def updateServiceUrls(): Unit = {
      if (isVisible) {
        informationModelRoot !<- AddressedV2(UrlPath, SessionData.defaultSystem, Write(VariableValue(serviceUrls)(ValueType.seqValueTypeOf(ValueType.StringValueType))))
      }
    }

    /**
     * Address changes and access-mode changes share this single timer, so whichever request is
     * scheduled last replaces the pending one, whatever its grace time.
     */
    private[this] def delayedExecution(delay: FiniteDuration)(f: => Unit): Unit = {
      forwarderCancellable.foreach(_.cancel())
      // The block is sent to this actor as a message after the delay and runs inside the actor.
      forwarderCancellable = Some(context.system.scheduler.scheduleOnce(delay, self, RunDelayed(() => f)))
    }
  }

  /**
   * Grace times for debouncing: a burst of changes within the window causes a single restart.
   */
  private[this] object NetworkServiceLogicActor {
    // The time we will wait for another address change message before restarting the services.
    val addressChangeGraceTime = 20.seconds
    // Same for the access mode.
    val accessModeChangeGraceTime = 10.seconds

    /**
     * Wraps the debounced block so the scheduler delivers it to the actor as a message instead of
     * running it on the scheduler's own thread.
     */
    case class RunDelayed(f: () => Unit)

    def props(informationModelRoot: ActorRef, servicePath: Path, port: Int, urlDocumentRoot: String, startService: ServiceEnablerParams => Unit, protocolPrefix: String, isVisible: Boolean): Props =
      Props(new NetworkServiceLogicActor(
        informationModelRoot: ActorRef,
        servicePath: Path,
        port: Int,
        urlDocumentRoot: String,
        startService: ServiceEnablerParams => Unit,
        protocolPrefix: String,
        isVisible: Boolean
      ))
  }
}

/**
 * Message types shared by the manager actor, its children and the code that drives them.
 */
object NetworkServiceLogicComponent {

  // Control Messages
  case object RestartService
  case object ForceCreateCertificate
  case object DisableExtendedLogging
  /**
   * Argument passed to each service's enabler function, built from the last remote-enabled,
   * production-access and extended-logging values.
   */
  case class ServiceEnablerParams(remoteAccessIsEnabled: Boolean, productionAccessState: ProductionAccess.State.Symbol, extendedLoggingEnabled: Boolean)
  /**
   * The production-access default is Disabled, but the manager always passes all three values
   * explicitly.
   */
  case class StartService(remoteAccessEnabled: Boolean, productionAccesss: ProductionAccess.State.Symbol = ProductionAccess.State.Disabled, extendedLogging: Boolean)

  /**
   * Sent by the manager to itself once every service node has been created.
   */
  case object ServiceNodesCreated

  
  /**
   * Both names and addresses become URL hosts, one URL for each entry.
   */
  case class HostInfo(names: Seq[String], addresses: Seq[String])
  
  /**This case case class is used to define network services
    *
    * @param name name of the service
    * @param port tcp port
    * @param urlDocumentRoot root page of the url
    * @param serviceEnabler this function is called whenever one or more of the parameters change.
    * @param protocolPrefix the protocol prefix for non-encrypted network communication
    * @param extraChildren items of the application's own in the service's node, beside URLs, ExtendedLoggingUntil and Enabled
    */
  case class ServiceDefinition(name: String, port: Int, urlDocumentRoot: String, serviceEnabler: ServiceEnablerParams => Unit, protocolPrefix: String = "http", isVisible: Boolean = true,
                               extraChildren: Seq[ChildDefinition] = Seq.empty)

  // Control Messages
  case object StartRemoteAccessServiceManager
  /**
   * Carries the manager's latest host info to each child, which rebuilds its URLs and, if its
   * parameters are known, restarts after the 20 s grace time.
   */
  case class UpdateServiceInformation(hostInfo: HostInfo)
}

/**
 * Argument for the optional TLS setup function; forceCreateCertificate is true only when handling
 * ForceCreateCertificate.
 */
case class TlsStarterParameter(remoteAccessEnabled: Boolean, forceCreateCertificate: Boolean)
