/*
 * Builds an HTTP service binding by stacking routing, JSON protocol, history client and SSL
 * components into one trait. The self-type supplies the actor system, logging, information model,
 * registries and authentication. Concrete bindings extend SprayServiceBinding, which reuses the
 * enclosing component's symbol list registry. It serves static resources from an optional
 * directory or, failing that, from a classpath location. Its nested ServiceBinding combines event,
 * item, type and history routing behind a circuit breaker, and takes the information model root
 * and optional history actor from the outer component.
 */
package com.renvaro.controller.servicebinding.spray

import akka.pattern.CircuitBreaker
import akka.http.scaladsl.unmarshalling.Unmarshaller
import scala.concurrent.duration.Duration
import com.renvaro.controller.utils.akka.{ActorSystemComponent, ActorSystemNamespacedConfigComponent}
import com.renvaro.controller.utils.logging.{Logger, LoggingComponent}
import java.io.File
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.servicebinding.ServiceBindingComponent
import akka.actor.ActorRef
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.servicebinding.testing.FakeEventsComponent
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.servicebinding.spray.json.{AnyValueTypeJsonProtocolComponent, HistoryJsonProtocolComponent, ItemNodeJsonProtocolComponent}
import com.renvaro.controller.servicebinding.spray.utils.OptionalHistoryClientComponent

trait SprayServiceBindingComponent extends AbstractSprayComponent
                                   with EventRoutingComponent
                                   with ItemRoutingComponent
                                   with HistoryRoutingComponent
                                   with FakeEventsComponent
                                   with ActorSystemNamespacedConfigComponent
                                   with ServiceRouteComponent
                                   with AnyValueTypeJsonProtocolComponent
                                   with ItemNodeJsonProtocolComponent
                                   with HistoryJsonProtocolComponent with OptionalHistoryClientComponent
                                   with SslConfigurationComponent {
    // Anything mixing in this trait must also mix in these components, and outer members such as
    // actorSystem, loggerFactory and symbolListRegistry are expected to come through them.
    _: ActorSystemComponent with LoggingComponent with InformationModelComponent with ValueTypeRegistryComponent with SymbolListRegistryComponent with Logging with SprayUserAuthenticatorComponent with SprayUserAuthorizerComponent =>

  abstract class SprayServiceBinding(val cacheForStaticsDirectory: File,
                                     staticDirectoryOption: Option[File] = None,
                                     val productionAccessEnabled: Boolean = false)
    extends SprayService with Logging with SymbolListRegistryComponent with StaticResourcesRoutes with ServiceRouting {

    /**
     * Forwards to the outer registry so the inner mix-in and the outer component share one
     * registry.
     */
    def symbolListRegistry: SymbolListRegistry = SprayServiceBindingComponent.this.symbolListRegistry

    /**
     * Lazy, so loggerFactory is called on first use rather than while the binding is being
     * constructed.
     */
    protected[this] lazy val logger: Logger = loggerFactory("SprayServiceBinding")
    /**
     * With a directory given, Left(directory) is used; with None, this becomes Right(staticPath),
     * the classpath prefix.
     */
    protected[this] def staticSource: Either[File, String] = staticDirectoryOption.toLeft(staticPath)

    protected[this] def staticPostfix: Option[String] = None // You can override this in subclasses

    protected[this] abstract class ServiceBinding(val logger: Logger, val isEngineeringBuild: Boolean)
      extends Binding with CircuitBreaking with EventRouting with ItemRouting with TypeRouting with HistoryRouting {
      // Concrete bindings must also mix in a route, an authenticator with a default challenge and
      // an authorizer.
      this: AbstractServiceRoute with AuthenticatorWithDefaultChallenge with SprayAuthorizer =>

      override protected[this] def symbolListByName(name: String): Option[SymbolList] = symbolListRegistry.symbolListForName(name)

      /**
       * Built once per binding on the actor system's scheduler, with its callbacks running on the
       * system dispatcher.
       */
      final protected[this] val circuitBreaker: CircuitBreaker = createCircuitBreaker(actorSystem.scheduler, this.logger)(actorSystem.dispatcher)
      /**
       * The retry-after hint offered to clients comes from the circuit breaker.
       */
      override protected[this] def defaultRetryAfter(): Option[Duration] = circuitBreakerRetryAfter()

      /**
       * Lazy, so the outer root is read only when a route first needs it.
       */
      lazy val informationModelRoot: ActorRef = SprayServiceBindingComponent.this.informationModelRoot

      protected def optionalHistoryActor: Option[ActorRef] = SprayServiceBindingComponent.this.optionalHistoryActor

      // Reads a path string and canonicalizes it
      implicit val canonicalPathDeserializer: Unmarshaller[String, CanonicalPath] = Unmarshaller.strict[String, CanonicalPath](Path(_).canonicalized)

    }
  }

  /**
   * None when this component provides no binding.
   */
  def serviceBinding: Option[SprayServiceBinding]
  private[this] lazy val staticPath: String = {
    // Dots become slashes so the package name can serve as a classpath resource path.
    val parentPackagePath = classOf[ServiceBindingComponent].getPackage.getName.replace('.', '/')
    // For example, package com.renvaro.controller.servicebinding becomes
    // "com/renvaro/controller/servicebinding/<staticLocation>/", always ending with a slash.
    s"$parentPackagePath/${ServiceRouteComponent.staticLocation}/"
  }

}
