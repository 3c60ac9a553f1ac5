/*
 * Serves a local Spray-based service over an actor system and an information-model root actor,
 * with user management, a symbol list registry and a value type registry supplied through the
 * mixed-in component traits. Construction creates one SimpleSprayService and exposes it as the
 * service binding. That service has no network announcement. Each binding it builds combines the
 * service route, session authentication and an unrestricted authorizer.
 */
package com.renvaro.controller.common.servicebinding.web

import akka.actor.{ActorRef, ActorSystem}
import com.renvaro.controller.servicebinding.spray._

import com.renvaro.controller.common.informationmodel.auth.AbstractUserManagement
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.logging.{DefaultLogging, LoggerFactory}
import com.renvaro.controller.utils.net.NoOpServiceAnnouncement
import com.renvaro.controller.servicebinding.{EncryptionKeyProvider}

import java.io.File

/**
 * Only unitPath, devicePath and isEngineeringBuild have no default among the later parameters, so
 * callers must pass them by name or in full order.
 */
class LocalServiceClientService(val actorSystem : ActorSystem,
                                val informationModelRoot : ActorRef,
                                val userManagement: AbstractUserManagement,
                                val symbolListRegistry: SymbolListRegistry,
                                cacheForStaticsDirectory: File,
                                protected val optionalHistoryActor: Option[ActorRef],
                                staticDirectoryOption: Option[File] = None,
                                val unitPath: Path,
                                val devicePath: Path,
                                override val encryptionKey : String = EncryptionKeyProvider.unsafeDefaultKey,
                                val systemPath: Path = Path.empty,
                                val extendedLogging: Boolean = false,
                                isEngineeringBuild: Boolean)(implicit val loggerFactory : LoggerFactory)
  extends SprayServiceBindingComponent
  with SprayUserAuthorizerComponent
  with SprayUserAuthenticatorComponent
  with ActorSystemComponent
  with InformationModelComponent
  with DefaultLogging
  with SymbolListRegistryComponent
  with DefaultValueTypeRegistryComponent {

  /**
   * A new registry instance belongs to each service instance.
   */
  val valueTypeRegistry: ValueTypeRegistry = new DefaultValueTypeRegistry

  /**
   * Always Some, holding the single service instance created when the outer class is built.
   */
  val serviceBinding: Option[SprayServiceBinding] = Some(new SimpleSprayService)

  /**
   * Hands the statics cache directory and the optional static directory to SprayServiceBinding.
   */
  class SimpleSprayService extends SprayServiceBinding(
    cacheForStaticsDirectory, 
    staticDirectoryOption) with NoOpServiceAnnouncement {
  
   /**
    * Left empty because NoOpServiceAnnouncement registers nothing to remove.
    */
   protected[this] def deregisterNetworkDiscoveryService(): Unit = {
     // do nothing
   }

  /**
   * Each call returns a fresh Binding around the given logger. UnrestrictedAuthorizer is mixed in,
   * so authorization applies no restriction.
   */
  protected[this] def binding(logger : com.renvaro.controller.utils.logging.Logger): Binding = new ServiceBinding(logger, SimpleSprayService.this.isEngineeringBuild) with ServiceRoute with ServiceSessionAuthenticator with UnrestrictedAuthorizer {
    // Pins the flag to the outer constructor argument.
    override val isEngineeringBuild: Boolean = LocalServiceClientService.this.isEngineeringBuild
  }

  /**
   * Forwards the outer setting, which is false unless the constructor is given otherwise.
   */
  override def extendedLogging: Boolean = LocalServiceClientService.this.extendedLogging
  }

}
