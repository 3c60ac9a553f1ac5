/*
 * Builds a web service binding in which every request is authenticated as one shared service
 * session. The class mixes in binding, authorizer, authenticator, actor system, information model,
 * logging and registry components, and fills their members from constructor arguments. Its single
 * SimpleSprayService creates a Binding through binding(logger). That Binding makes the session
 * once and returns it for any credentials, including none.
 */
package com.renvaro.controller.common.servicebinding.web

import java.io.File

import akka.actor.{ActorSystem, ActorRef}
import akka.http.scaladsl.model.headers.HttpCredentials
import com.renvaro.controller.common.informationmodel.variables.{DefaultValueTypeRegistryComponent, SymbolListRegistryComponent, SymbolListRegistry, ValueTypeRegistry}
import com.renvaro.controller.common.informationmodel.auth._
import com.renvaro.controller.common.informationmodel.auth.authentication.Channel
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.servicebinding.spray._
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.logging._
import com.renvaro.controller.utils.net.NoOpServiceAnnouncement

import com.renvaro.controller.servicebinding.EncryptionKeyProvider
import com.renvaro.controller.common.informationmodel.InformationModelComponent

import scala.concurrent.Future

/**
 * Arguments marked val or override val become members seen by the mixed-in traits.
 * cacheForStaticsDirectory, staticDirectoryOption and productionAccessEnabled go only to
 * SimpleSprayService's parent constructor.
 */
class RestrictedWebService(val actorSystem: ActorSystem,
                           val informationModelRoot: ActorRef,
                           val userManagement: AbstractUserManagement,
                           val symbolListRegistry: SymbolListRegistry,
                           cacheForStaticsDirectory: File,
                           protected val optionalHistoryActor: Option[ActorRef],
                           staticDirectoryOption: Option[File] = None,
                           val unitPath: Path,
                           val devicePath: Path,
                           override val encryptionKey:String = EncryptionKeyProvider.unsafeDefaultKey,
                           val systemPath: Path = Path.empty,
                           val extendedLogging:Boolean = false,
                           isEngineeringBuild: Boolean,
                           productionAccessEnabled: Boolean,
                           override val defaultProvider: String)(implicit val loggerFactory: LoggerFactory)
  extends SprayServiceBindingComponent
  with SprayUserAuthorizerComponent
  with SprayUserAuthenticatorComponent
  with ActorSystemComponent
  with InformationModelComponent
  with DefaultLogging
  with SymbolListRegistryComponent
  with DefaultValueTypeRegistryComponent {

  val valueTypeRegistry: ValueTypeRegistry = new DefaultValueTypeRegistry

  /**
   * Set to Some once at construction, so a binding is present for every instance.
   */
  val serviceBinding: Option[SprayServiceBinding] = Some(new SimpleSprayService)

  class SimpleSprayService
    extends SprayServiceBinding(cacheForStaticsDirectory, staticDirectoryOption, productionAccessEnabled) with NoOpServiceAnnouncement {
    /**
     * Forwards the outer constructor flag, which defaults to false, so callers choose the
     * binding's logging detail.
     */
    override def extendedLogging = RestrictedWebService.this.extendedLogging

    /**
     * Left empty to match NoOpServiceAnnouncement, so calling it has no effect.
     */
    protected[this] def deregisterNetworkDiscoveryService(): Unit = {}

    protected[this] def binding(logger: Logger): Binding =
      // Each call builds a fresh anonymous binding, and with it a fresh service session, because
      // the session is a field of this class.
      new ServiceBinding(logger, isEngineeringBuild) with ServiceRoute with UnrestrictedAuthorizer with AuthenticatorWithDefaultChallenge {
        // Uses the same outer value that is also passed to the ServiceBinding constructor, so both
        // stay consistent.
        override val isEngineeringBuild = RestrictedWebService.this.isEngineeringBuild
        // every request is authenticated with the same fixed service session
        private val staticServiceSession = Some(userManagement.newSession(new userManagement.ServiceSubject("Service"), Channel.Remote, false))
        // Ignores userPass. A request without credentials and one with a wrong password both get
        // the same already-completed session.
        def authenticate(userPass: Option[HttpCredentials]) = Future.successful(staticServiceSession)
      }
  }
}
