/*
 * Builds a web service whose HTTP binding adds user authentication and authorization checks to the
 * shared service route. The outer class passes every constructor argument except userManagement on
 * to AbstractWebService, and keeps userManagement as a public val. Its inner class sets up a
 * SprayServiceBinding from the statics cache, the optional static directory and the
 * production-access flag. That inner class also opts out of network service announcement and
 * discovery deregistration. serviceBinding always holds exactly one instance of it.
 */
package com.renvaro.controller.common.servicebinding.web

import java.io.File

import akka.actor.{ActorRef, ActorSystem}

import com.renvaro.controller.common.informationmodel.auth.AbstractUserManagement
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.SymbolListRegistry
import com.renvaro.controller.servicebinding.EncryptionKeyProvider.unsafeDefaultKey
import com.renvaro.controller.utils.logging.{Logger, LoggerFactory}
import com.renvaro.controller.utils.net.NoOpServiceAnnouncement

/**
 * When omitted, staticDirectoryOption is None, systemPath is Path.empty and extendedLogging is
 * false; the other arguments have no defaults.
 */
final class WebServiceWithUserManagement(actorSystem: ActorSystem,
                                         informationModelRoot: ActorRef,
                                         val userManagement: AbstractUserManagement,
                                         symbolListRegistry: SymbolListRegistry,
                                         cacheForStaticsDirectory: File,
                                         optionalHistoryActor: Option[ActorRef],
                                         staticDirectoryOption: Option[File] = None,
                                         unitPath: Path, devicePath: Path,
                                         encryptionKey: String = unsafeDefaultKey,
                                         systemPath: Path = Path.empty,
                                         extendedLogging: Boolean = false,
                                         isEngineeringBuild: Boolean,
                                         productionAccessEnabled: Boolean,
                                         defaultProvider: String)
                                        (implicit loggerFactory: LoggerFactory)
  extends AbstractWebService(actorSystem,
                             informationModelRoot,
                             symbolListRegistry,
                             cacheForStaticsDirectory,
                             optionalHistoryActor,
                             staticDirectoryOption,
                             unitPath,
                             devicePath,
                             encryptionKey,
                             systemPath,
                             extendedLogging,
                             isEngineeringBuild,
                             productionAccessEnabled,
                             defaultProvider) {

  /**
   * Declared as an inner class so that it can read the outer constructor arguments and the outer
   * extendedLogging directly.
   */
  class SprayServiceWithUserManagement extends SprayServiceBinding(cacheForStaticsDirectory,
                                                                   staticDirectoryOption = staticDirectoryOption,
                                                                   productionAccessEnabled = productionAccessEnabled)
                                       with NoOpServiceAnnouncement {

    /**
     * Each call builds a new ServiceBinding with the route, authorizer and authenticator mixed in;
     * per Scala linearization, a member defined in more than one of these traits resolves to the
     * rightmost one.
     */
    override protected[this] def binding(logger: Logger): Binding =
      new ServiceBinding(logger, isEngineeringBuild) with ServiceRoute with UserAuthorizer with UserAuthenticator

    /**
     * Does nothing, which matches the no-op announcement mixed in above.
     */
    override protected[this] def deregisterNetworkDiscoveryService(): Unit = ()

    // Uses the logging flag of the enclosing web service
    override def extendedLogging: Boolean = WebServiceWithUserManagement.this.extendedLogging
  }

  /**
   * Created once, while the outer instance is being constructed.
   */
  override val serviceBinding: Option[SprayServiceBinding] = Some(new SprayServiceWithUserManagement)
}
