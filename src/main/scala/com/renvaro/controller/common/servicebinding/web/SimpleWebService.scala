package com.renvaro.controller.common.servicebinding.web

import java.io.File

import akka.actor.{ActorRef, ActorSystem}
import akka.http.scaladsl.model.headers.HttpCredentials
import com.renvaro.controller.common.informationmodel.auth.{AbstractUserManagement, NoUserManagement}
import com.renvaro.controller.common.informationmodel.auth.authentication.Channel
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.SymbolListRegistry
import com.renvaro.controller.servicebinding.EncryptionKeyProvider
import com.renvaro.controller.utils.logging.{Logger, LoggerFactory}
import com.renvaro.controller.utils.net.NoOpServiceAnnouncement

import scala.concurrent.Future

/**
  * A simple web service
  *
  * @param actorSystem the [[ActorSystem]] to use for the service
  * @param informationModelRoot the root actor of the information model
  * @param symbolListRegistry a registry for symbol lists
  * @param cacheForStaticsDirectory a directory used by the web application for caching of static resources
  * @param optionalHistoryActor an optional actor which handles history queries
  * @param staticDirectoryOption the optional directory for static resources
  * @param encryptionKey a key used for encryption
  * @param extendedLogging enables extended logging
  * @param loggerFactory the loggerfactory
  */
final class SimpleWebService(actorSystem: ActorSystem,
                       informationModelRoot: ActorRef,
                       symbolListRegistry: SymbolListRegistry,
                       cacheForStaticsDirectory: File,
                       optionalHistoryActor: Option[ActorRef],
                       staticDirectoryOption: Option[File] = None,
                       unitPath: Path,
                       devicePath: Path,
                       encryptionKey: String = EncryptionKeyProvider.unsafeDefaultKey,
                       systemPath: Path = Path.empty,
                       extendedLogging: Boolean = false,
                       isEngineeringBuild: Boolean,
                       productionAccessEnabled: Boolean,
                       defaultProvider: String)(implicit loggerFactory: LoggerFactory)
  extends AbstractWebService(actorSystem = actorSystem,
                             informationModelRoot = informationModelRoot,
                             symbolListRegistry = symbolListRegistry,
                             cacheForStaticsDirectory = cacheForStaticsDirectory,
                             optionalHistoryActor = optionalHistoryActor,
                             staticDirectoryOption = staticDirectoryOption,
                             unitPath = unitPath,
                             devicePath = devicePath,
                             encryptionKey = encryptionKey,
                             systemPath = systemPath,
                             extendedLogging = extendedLogging,
                             isEngineeringBuild = isEngineeringBuild,
                             productionAccessEnabled = productionAccessEnabled,
                             defaultProvider = defaultProvider) {self =>

  /** user management implementation */
  override protected[this] val userManagement: AbstractUserManagement = new NoUserManagement(actorSystem, informationModelRoot) {
    override def executionContext = actorSystem.dispatcher
    override implicit def loggerFactory = self.loggerFactory
  }

  /**
   * A simple service binding which holds always a open session.
   */
  class SimpleSprayService()
    extends SprayServiceBinding(cacheForStaticsDirectory, staticDirectoryOption, productionAccessEnabled) with NoOpServiceAnnouncement {
    protected[this] def deregisterNetworkDiscoveryService(): Unit = {}

    protected[this] def binding(logger: Logger): Binding =
      new ServiceBinding(logger, isEngineeringBuild = isEngineeringBuild)
        with ServiceRoute
        with UnrestrictedAuthorizer
        with AuthenticatorWithDefaultChallenge {
        override val isEngineeringBuild = self.isEngineeringBuild
        private val staticServiceSession = Some(new userManagement.Session {
          val subject: userManagement.Subject = new userManagement.ServiceSubject("Service")
          val channel: Channel.Symbol = Channel.Remote
          def close(): Unit = {}
          val isClosed = false
          val isActive = true
          val subjectMustChangePassword = false
          def resetSessionTimeout(): Unit = {}
        })
        def authenticate(userPass: Option[HttpCredentials]): Future[Option[userManagement.Session]] = {
          Future.successful(staticServiceSession)
        }
      }

    override def extendedLogging = self.extendedLogging
  }

  override val serviceBinding: Option[SprayServiceBinding] = Some(new SimpleSprayService())

}
