/*
 * Assembles an OPC XML-DA service over Spray by mixing component traits into one class and
 * supplying the values they need: actor system, information-model root, symbol list registry, a
 * default value type registry, a subscription manager and one service binding. The inner binding
 * builds a service per logger whose route maps SOAP operations onto an information-model-backed
 * service with no path prohibition.
 */
package com.renvaro.controller.common.servicebinding.opc

import akka.actor.{ActorRef, ActorSystem}
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{SymbolListRegistryComponent, SymbolListRegistry, DefaultValueTypeRegistryComponent, ValueTypeRegistry}
import com.renvaro.controller.opcxmldabinding.{PathProhibitionComponent, InformationModelSubscriptionComponent, InformationModelOpcXmlDaServiceComponent}
import com.renvaro.controller.servicebinding.spray.SprayOpcServiceComponent
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.logging.{Logger, LoggerFactory, DefaultLogging}
import com.renvaro.controller.utils.net.NoOpServiceAnnouncement

/**
 * systemPath and extendedLogging have defaults, while isEngineeringBuild must always be passed and
 * reaches the binding only through the inner override.
 */
class SimpleOpcService (
      override val actorSystem: ActorSystem
    , override val informationModelRoot: ActorRef
    , override val symbolListRegistry: SymbolListRegistry
    , val unitPath: Path
    , val devicePath: Path
    , val systemPath: Path = Path.empty
    , val extendedLogging: Boolean = false
    , isEngineeringBuild: Boolean)(implicit val loggerFactory: LoggerFactory)
  extends SprayOpcServiceComponent
  with ActorSystemComponent
  with InformationModelComponent
  with DefaultLogging
  with InformationModelOpcXmlDaServiceComponent
  with InformationModelSubscriptionComponent
  with PathProhibitionComponent
  with SymbolListRegistryComponent
  with DefaultValueTypeRegistryComponent {
  val valueTypeRegistry: ValueTypeRegistry = new DefaultValueTypeRegistry
  /**
   * Always Some, so the component always exposes exactly this binding.
   */
  override val serviceBinding: Option[ServiceBinding] = Some(new SimpleSprayOpcService)
  override val subscriptionManager = new InformationModelSubscriptionManager()

  class SimpleSprayOpcService extends SprayOpcService with NoOpServiceAnnouncement {
    /**
     * The outer reference is needed because a bare isEngineeringBuild here would resolve to this
     * val itself.
     */
    protected[this] override val isEngineeringBuild = SimpleOpcService.this.isEngineeringBuild

    /**
     * Here SimpleOpcService names the nested class below, not the enclosing one, so each call
     * builds a fresh service for the given logger.
     */
    override protected[this] def binding(logger: Logger): Binding = new SimpleOpcService

    /**
     * Deregistration does nothing.
     */
    protected[this] def deregisterNetworkDiscoveryService(): Unit = {}

    override def extendedLogging = SimpleOpcService.this.extendedLogging
    class SimpleOpcService extends OpcService(logger) with OpcRoute with AbstractServiceRoute {
      override val opcXmlDaService: OpcXmlDaService = new InformationModelOpcXmlDaService with NoPathProhibition
      /**
       * Vals initialise in declaration order, so opcXmlDaService must stay above this line or the
       * mapping would receive null.
       */
      override val soapOperations = soapOperationsMapping(opcXmlDaService)
    }
  }
}
