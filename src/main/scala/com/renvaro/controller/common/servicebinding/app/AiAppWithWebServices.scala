/*
 * Provides a mixin for apps that run two embedded web services: an OPC XML-DA service, and a web
 * service that advertises a service client and JSON access. Ports and a static directory come from
 * command-line flags, with each long and short form mapped to one name, and default to ports 9083
 * and 9080. startWebServices first stops and clears any services held in LocalState. It then takes
 * bindings from the abstract opcService and webService factories and starts each on all interfaces
 * with its service descriptions. A lazily built user management gives every caller the same
 * always-active service session.
 */
package com.renvaro.controller.common.servicebinding.app

import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.app.BaseAiApp
import com.renvaro.controller.common.informationmodel.auth.authentication.Channel
import com.renvaro.controller.common.informationmodel.auth._
import com.renvaro.controller.common.informationmodel.logic.NetworkServiceLogicComponent.ServiceEnablerParams
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.ProductionAccess
import com.renvaro.controller.common.informationmodel.variables.SymbolListRegistryComponent
import com.renvaro.controller.servicebinding.spray.utils.OptionalHistoryClientComponent
import com.renvaro.controller.servicebinding.spray.{SprayOpcServiceComponent, SprayServiceBindingComponent}
import com.renvaro.controller.servicebinding.{EncryptionKeyProvider, ServiceBindingComponent, ServiceDescription}
import com.renvaro.controller.utils.akka.{ActorSystemComponent, AkkaLoggingComponent}
import com.renvaro.controller.utils.constants.SecurityProviderConstants
import com.renvaro.controller.utils.io.FileUtils
import com.renvaro.controller.utils.logging.{LoggerFactory, Logging}

import scala.concurrent.Promise

/**
 * Holds the flag names, their short forms and the default port strings shared by the trait and its
 * usage text.
 */
object AiAppWithWebServices {

  val DefaultOpcPort = "9083"
  val DefaultWebPort = "9080"

  val OpcPort = "--opc-port"
  val OpcPortAbbrev = "-op"

  val WebPort = "--web-port"
  val WebPortAbbrev = "-wp"

  val StaticDir = "--static-directory"
  val StaticDirAbbrev = "-sd"

  /**
   * Maps each flag and its short form to the long flag name, the key that startWebServices reads
   * from options; for example, both "-op" and "--opc-port" map to "--opc-port".
   */
  private val params = Map(
    StaticDir -> StaticDir,
    StaticDirAbbrev -> StaticDir,
    OpcPort -> OpcPort,
    OpcPortAbbrev -> OpcPort,
    WebPortAbbrev -> WebPort,
    WebPort -> WebPort
  )

}

/**
 * Base trait for applications with embedded web services like the Service Client and the Rest interface.
 *
 * It binds to the service descriptions with their default ports but the ports can be overriden with specific arguments.
 *
 */
trait AiAppWithWebServices extends BaseAiApp with EncryptionKeyProvider with WebServiceSwitch {
   // The self-type requires mixing into an App with these components, and the alias app lets inner
   // classes reach the outer members.
   app: App with ActorSystemComponent with AkkaLoggingComponent
   with Logging with SymbolListRegistryComponent
   with InformationModelComponent with OptionalHistoryClientComponent =>

  /** Whether this is an engineering build. */
  protected[this] def isEngineeringBuild = false

  /** Enables production access for the web services. */
  protected[this] def productionAccessEnabled = false

  /** Default security provider. */
  protected[this] def defaultProvider: String = SecurityProviderConstants.JvmSecurityProvider

  /** Optional path in the model to read the system state from. */
  protected[this] def systemPath: Path = Path.empty

  /** Optional path in the model to read the device state from. */
  protected[this] def devicePath: Path = Path.empty

  /** Optional path in the model to read the unit state from. */
  protected[this] def unitPath: Path = Path.empty

  /**
   * Created once when the trait is initialised, and asked to be deleted when the JVM exits.
   */
  final protected[this] val cacheForStaticsDirectory = FileUtils.createTempDirectory("service-binding", deleteOnExit = true)

  protected[this] def params = AiAppWithWebServices.params

  /**
   * Appends the three optional flags and their defaults to the usage text of the parent app.
   */
  override protected[this] def usage =
    super.usage + s"""
     ${AiAppWithWebServices.StaticDirAbbrev} [path/to/directory], ${AiAppWithWebServices.StaticDir} [path/to/directory]
        Optional directory where to find static web service resources.
        If not set the client will load static resources from jar classpath.
     ${AiAppWithWebServices.OpcPortAbbrev} [port], ${AiAppWithWebServices.OpcPort} [port]
        Optional port for the opc service. Default: ${AiAppWithWebServices.DefaultOpcPort}
     ${AiAppWithWebServices.WebPortAbbrev} [port], ${AiAppWithWebServices.WebPort} [port]
        Optional port for the web service. Default: ${AiAppWithWebServices.DefaultWebPort}
"""

  /**
   * Lazy, so the actor system and model root are read only on first use.
   */
  protected[this] lazy val userManagement: AbstractUserManagement = new NoUserManagement(actorSystem, informationModelRoot) {
    // Goes through app so that the outer application's logger factory is used, not a member of the
    // anonymous subclass.
    override def loggerFactory: LoggerFactory = app.loggerFactory

    implicit def executionContext = actorSystem.dispatcher

    // Every session is the same static service session.
    override def newSession(subject: Subject,
                            channel: Channel.Symbol,
                            subjectMustChangePassword: Boolean): Session = StaticServiceSession

    // One instance per userManagement; resetSessionTimeout and close do nothing, so this session
    // stays active and never closes.
    object StaticServiceSession extends Session {

      val isActive = true

      val isClosed = false

      val subjectMustChangePassword = false

      val channel = Channel.Remote

      val subject = new ServiceSubject("Service")

      def resetSessionTimeout() = {}

      def close() = {}
    }

  }

  /** Local mutable state in one place. */
  protected[this] object LocalState {

    private[this] var _opcServiceOpt: Option[SprayOpcServiceComponent] = None
    private[this] var _webServiceOpt: Option[SprayServiceBindingComponent] = None

    def opcServiceOpt = _opcServiceOpt

    def webServiceOpt = _webServiceOpt

    def opcServiceOpt_=(newServiceOpt: Option[SprayOpcServiceComponent]) = _opcServiceOpt = newServiceOpt

    def webServiceOpt_=(newServiceOpt: Option[SprayServiceBindingComponent]) = _webServiceOpt = newServiceOpt

  }

  import LocalState._

  /** Returns the existing service or creates one with the factory and stores it through the setter. */
  protected[this] def initRemoteService[T](opt: Option[T], setter: Option[T] => Unit, factory: () => T): T = opt match {
    case Some(service) => service
    case None =>
      val service = factory()
      // Because Option(service) is None for a null result, a null factory result is not cached and
      // the factory runs again on the next call.
      setter(Option(service))
      service
  }

  protected[this] def opcService(serviceEnablerParams: ServiceEnablerParams): SprayOpcServiceComponent

  protected[this] def webService(serviceEnablerParams: ServiceEnablerParams): SprayServiceBindingComponent

  def startWebServices(serviceEnablerParams: ServiceEnablerParams): Unit = {
    // Stopping first makes a second call a restart, so no bindings from an earlier start are left
    // running.
    stopWebServices()

    implicit val exec = actorSystem.dispatcher

    // If serviceBinding is empty, no OPC service starts. The port string is parsed once for the
    // binding and once for the advertised description, so both agree. For example, "-op 9100"
    // gives 9100, and a value that is not a number throws NumberFormatException.
    opcService(serviceEnablerParams).serviceBinding foreach {
      _.startRestart(options.getOrElse(AiAppWithWebServices.OpcPort, AiAppWithWebServices.DefaultOpcPort).toInt,
        Seq(
          ServiceDescription(
            serviceName = "OPC XMLDA Service",
            serviceIdentifier = "_ai-opcxml._tcp",
            port = options.getOrElse(AiAppWithWebServices.OpcPort, AiAppWithWebServices.DefaultOpcPort).toInt
          )
        ),
        Promise(),
        ServiceBindingComponent.AllInterfaces
      )
    }

    // Both advertised descriptions share the single web port, 9080 unless overridden.
    webService(serviceEnablerParams).serviceBinding foreach {
      _.startRestart(
        options.getOrElse(AiAppWithWebServices.WebPort, AiAppWithWebServices.DefaultWebPort).toInt,
        Seq(
          ServiceDescription(
            serviceName = "Service Client",
            serviceIdentifier = "_http._tcp",
            port = options.getOrElse(AiAppWithWebServices.WebPort, AiAppWithWebServices.DefaultWebPort).toInt
          ),
          ServiceDescription(
            serviceName = "JSON Access",
            serviceIdentifier = "_ai-json._tcp",
            port = options.getOrElse(AiAppWithWebServices.WebPort, AiAppWithWebServices.DefaultWebPort).toInt
          )
        ),
        Promise(),
        ServiceBindingComponent.AllInterfaces
      )
    }
  }

  /**
   * Default parameters: remote access on, extended logging off, and production access Enabled only
   * when productionAccessEnabled is overridden to true.
   */
  protected[this] def startWebServices(): Unit = startWebServices(ServiceEnablerParams(
    remoteAccessIsEnabled = true,
    productionAccessState = if (productionAccessEnabled) ProductionAccess.State.Enabled else ProductionAccess.State.Disabled,
    extendedLoggingEnabled = false
  ))

  /**
   * Stops only the services recorded in LocalState and clears both entries, so calling it again
   * does nothing.
   */
  def stopWebServices(): Unit = {
    opcServiceOpt foreach {
      _.serviceBinding foreach {
        _.stop
      }
    }
    opcServiceOpt = None
    webServiceOpt foreach {
      _.serviceBinding foreach {
        _.stop
      }
    }
    webServiceOpt = None
  }

}
