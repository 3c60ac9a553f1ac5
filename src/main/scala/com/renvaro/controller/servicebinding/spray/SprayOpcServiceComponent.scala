/*
 * Assembles a spray-based OPC XML-DA service module on the cake pattern, mixing in handler and
 * routing components and requiring an actor system, logging, information model and value-type
 * registry. Concrete services inside it get a request timeout from configuration and a circuit
 * breaker built on the actor system.
 */
package com.renvaro.controller.servicebinding.spray

import java.util.concurrent.TimeUnit

import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.logging.{Logger, Logging, LoggingComponent}
import com.renvaro.controller.utils.net.ServiceAnnouncement
import com.renvaro.opcxmlda.OpcXmlDaServiceComponent
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.variables.ValueTypeRegistryComponent
import org.joda.time.Duration

/**
  * Cake pattern module for spray based OPC services
  */
trait SprayOpcServiceComponent extends AbstractSprayComponent
  with OpcXmlDaServiceComponent
  with OPCHandlerComponent
  with OpcRouteComponent {
  // Any concrete component must also mix in these traits; the nested services read the actor
  // system and information model from them.
  requires : ActorSystemComponent
    with LoggingComponent
    with InformationModelComponent
    with ValueTypeRegistryComponent with Logging =>

  abstract class SprayOpcService extends SprayService with Logging with OpcRouting {
    this: ServiceAnnouncement =>

    /**
     * Read from configuration in milliseconds and wrapped as a Joda Duration.
     */
    protected[this] val requestTimeout:Duration = new Duration(Option(actorSystem.settings.config.getDuration("akka.http.server.request-timeout",TimeUnit.MILLISECONDS))
      .getOrElse(20000L))

    lazy protected[this] val logger:Logger = loggerFactory("OpcService")

    abstract class OpcService(val logger:Logger) extends Binding
      with OpcHandling with CircuitBreaking {
      this: AbstractServiceRoute =>

      /**
       * Built once per service instance from the actor system's scheduler and dispatcher.
       */
      protected[this] final val circuitBreaker = createCircuitBreaker(actorSystem.scheduler, logger)(actorSystem.dispatcher)
      /**
       * A rejected request's retry-after value comes from the circuit breaker.
       */
      override protected[this] def defaultRetryAfter() = circuitBreakerRetryAfter()

      /**
       * Lazy, so the outer component's root is read on first use rather than during construction.
       */
      lazy val informationModelRoot = SprayOpcServiceComponent.this.informationModelRoot
    }
  }
}
