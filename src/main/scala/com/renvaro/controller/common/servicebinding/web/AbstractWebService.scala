/*
 * Extends the Spray service binding with user authorization, authentication, logging,
 * information-model, symbol-list and value-type registry components, fed from the constructor's
 * actor system, information-model root actor, registry and paths. Subclasses supply the concrete
 * binding through serviceBinding.
 */
package com.renvaro.controller.common.servicebinding.web

import java.io.File

import akka.actor.{ActorSystem, ActorRef}
import com.renvaro.controller.common.informationmodel.variables.{ValueTypeRegistry, SymbolListRegistryComponent, SymbolListRegistry, DefaultValueTypeRegistryComponent}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.servicebinding.spray.{SprayUserAuthenticatorComponent, SprayUserAuthorizerComponent, SprayServiceBindingComponent}
import com.renvaro.controller.servicebinding.EncryptionKeyProvider
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.logging.{DefaultLogging, LoggerFactory}

/**
 * Defaulted parameters sit before required ones such as unitPath and devicePath, so keeping a
 * default like staticDirectoryOption means naming the later arguments.
 */
abstract class AbstractWebService(
                                   val actorSystem: ActorSystem,
                                   val informationModelRoot:ActorRef,
                                   val symbolListRegistry:SymbolListRegistry,
                                   cacheForStaticsDirectory:File,
                                   protected val optionalHistoryActor:Option[ActorRef],
                                   staticDirectoryOption:Option[File] = None,
                                   val unitPath:Path,
                                   val devicePath:Path,
                                   override val encryptionKey:String = EncryptionKeyProvider.unsafeDefaultKey,
                                   val systemPath:Path = Path.empty,
                                   val extendedLogging:Boolean = false,
                                   isEngineeringBuild:Boolean,
                                   productionAccessEnabled:Boolean,
                                   override val defaultProvider:String
                                 )(implicit val loggerFactory: LoggerFactory) extends SprayServiceBindingComponent with SprayUserAuthorizerComponent with SprayUserAuthenticatorComponent with ActorSystemComponent with InformationModelComponent with DefaultLogging with SymbolListRegistryComponent with DefaultValueTypeRegistryComponent{

  /**
   * Built eagerly in the class body, which runs after the mixed-in traits initialize, so trait
   * code reading this during its own initialization would see null.
   */
  val valueTypeRegistry:ValueTypeRegistry = new DefaultValueTypeRegistry()
  /**
   * An Option result lets a subclass report that it has no binding.
   */
  def serviceBinding:Option[SprayServiceBinding]
}
