/*
 * Runs an Akka HTTP route on a socket through one manager actor per port, and lets callers start,
 * rebind and stop that server. startRestart creates the manager under a port-derived name and
 * sends it Start, or sends Rebind when a manager already exists. On Rebind the actor unbinds,
 * polls until the port can be opened again, and then sends itself Start. stop asks the manager to
 * unbind and blocks until it answers Stopped or the timeout passes. A shared monitor serializes
 * these calls and the updates to the service descriptions, and a circuit breaker built from
 * configuration, plus a jittered retry delay, is offered to implementations.
 */
package com.renvaro.controller.servicebinding.spray

import java.io.IOException
import java.net.{InetSocketAddress, ServerSocket}
import java.util.concurrent.{TimeUnit, TimeoutException}

import akka.Done
import akka.actor._
import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.server.RouteResult._
import akka.http.scaladsl.server.{Route, RoutingLog}
import akka.http.scaladsl.settings.{ParserSettings, RoutingSettings, ServerSettings}
import akka.http.scaladsl.Http
import akka.http.scaladsl.Http.ServerBinding
import akka.pattern.{ask, after => patternAfter, CircuitBreaker}
import akka.stream.ActorMaterializer
import akka.util.Timeout
import com.renvaro.controller.cloud.api.config.CloudCertificateConfigurationComponent
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{ValueTypeRegistry, ValueTypeRegistryComponent}
import com.renvaro.controller.servicebinding.config.SprayServiceConfigComponent
import com.renvaro.controller.servicebinding.{ServiceBindingComponent, ServiceDescription}
import com.renvaro.controller.utils.akka.{ActorSystemNamespacedConfigComponent, ActorSystemComponent, AkkaLogging}
import com.renvaro.controller.utils.io.IOUtils
import com.renvaro.controller.utils.logging.{Logger, Logging, LoggingComponent}
import com.renvaro.controller.utils.time._
import org.joda.time.Instant

import scala.concurrent._
import scala.concurrent.duration._
import scala.language.postfixOps
import scala.util.{Failure, Random, Success, Try}

private[spray] object AbstractSprayComponent {

  /**
   * Messages for the manager actor; they are matched by value in Manager.receive.
   */
  object Manager {
    //Control commands
    object Stop
    /**
     * Sent back to the stop caller only after unbinding succeeded and the port could be opened
     * again.
     */
    object Stopped
    /**
     * listenPortPromise is completed with the bound port, or failed with an IOException if binding
     * fails.
     */
    case class Start(endpoint: InetSocketAddress,
                     listenPortPromise: Promise[Int],
                     serviceMainName: String)
    /**
     * Carries no service name; the manager reuses the name it stored from the earlier Start.
     */
    case class Rebind(endpoint: InetSocketAddress,
                     listenPortPromise: Promise[Int])
  }

  /**
   * Used as the main service name when startRestart gets no service descriptions.
   */
  val UnspecifiedServiceName = "unspecified"

  /**
   * Parsed by ServerSettings and ParserSettings; the 10s linger-timeout yields a 20s
   * serverRestartDelay.
   */
  private val configOverrides =
    """
       |akka.http {
       |  server {
       |    remote-address-header = on
       |    transparent-head-requests = off
       |    linger-timeout = 10s
       |  }
       |}
         """.stripMargin
}

trait AbstractSprayComponent extends ServiceBindingComponent
  with InformationmodelConfigComponent
  with SprayServiceConfigComponent
  with CloudCertificateConfigurationComponent
  with ActorSystemNamespacedConfigComponent {
  this: ActorSystemComponent with LoggingComponent with InformationModelComponent with ValueTypeRegistryComponent with Logging =>

  import AbstractSprayComponent._

  def unitPath: Path

  protected[this] def createCircuitBreaker(scheduler: Scheduler, logger: Logger)
                                          (implicit ec: ExecutionContext): CircuitBreaker = {
    val circuitBreaker = new CircuitBreaker(scheduler,
      sprayServiceConfig.circuitBreaker.maxFailures,
      sprayServiceConfig.circuitBreaker.callTimeout,
      sprayServiceConfig.circuitBreaker.resetTimeout
    )
    circuitBreaker onOpen {
      logger.warn("Circuit Breaker opened, service will be temporarily unavailable. Check network load.")
    }
    circuitBreaker onClose {
      logger.info("Circuit Breaker closed, service is available.")
    }
    circuitBreaker onHalfOpen {
      logger.info("Circuit Breaker half open, service is available for one call.")
    }
    circuitBreaker
  }

  /**
   * Always Some, between 1.0 and 1.2 times the reset timeout, so a 30s reset gives a value from
   * 30s to 36s.
   */
  protected[this] def circuitBreakerRetryAfter(): Option[Duration] = {
    val resetMillis = sprayServiceConfig.circuitBreaker.resetTimeout.toMillis
    // 1.0 - 1.20
    val retryMillis = (1.0 + (Random.nextDouble * 0.2)) * resetMillis
    Some(Duration(retryMillis, TimeUnit.MILLISECONDS))
  }

  object informationmodelConfig extends InformationmodelConfig with ActorSystemNamespacedConfig

  object sprayServiceConfig extends SprayServiceConfig with ActorSystemNamespacedConfig

  object cloudCertificateConfiguration extends CloudCertificateConfiguration with ActorSystemNamespacedConfig

  //TODO: What to use this for?
  protected case class DeviceInfo(model: String, name: String)

  trait SprayService extends ServiceBinding {

    /**
     * Read from the actor system's config, not from configOverrides.
     */
    val remoteIpExtractionEnabled: Boolean =
      Option(actorSystem.settings.config getBoolean "akka.http.server.remote-address-header").getOrElse(false)

    protected[this] val isEngineeringBuild = false
    /**
     * Twice the linger-timeout, so 20s with the overrides above; it bounds the port polling and
     * lengthens stop's ask and wait.
     */
    private[this] val serverRestartDelay: FiniteDuration = {
      val timeout = ServerSettings(configOverrides).timeouts.lingerTimeout
      FiniteDuration(2 * timeout.toNanos, TimeUnit.NANOSECONDS)
    }
    /**
     * Lock shared by startRestart, stop and updateServiceDescriptions so they don't interleave
     * their reads and writes of _manager and _serviceDescriptions.
     */
    private[this] val startMonitor = new AnyRef

    /**
     * deadLetters marks that no manager is running; stop resets it to deadLetters.
     */
    protected[this] var _manager: ActorRef = actorSystem.deadLetters
    /**
     * Looked up by name; it reaches a manager that this instance did not create itself.
     */
    protected[this] var _managerSelection: ActorSelection = _

    def startRestart(bindingPort: Int, serviceDescriptions: Seq[ServiceDescription],
                     listenPortPromise: Promise[Int], endpointString: String = ServiceBindingComponent.AllInterfaces)
                    (implicit ec: ExecutionContext): Unit = {

      // Derived from the port, so a second actorOf for the same port fails with
      // InvalidActorNameException.
      def bindingManagerActorName(port: Int) = s"BindingManager$port"

      startMonitor.synchronized {
        _serviceDescriptions = serviceDescriptions
        val endpoint = new InetSocketAddress(endpointString, bindingPort)

        _managerSelection = actorSystem.actorSelection(actorSystem.child(bindingManagerActorName(bindingPort)))

        // The first call creates the manager and starts it; later calls rebind the existing one.
        if (_manager == actorSystem.deadLetters) {
          try {
            _manager = actorSystem.actorOf(Props(new Manager), bindingManagerActorName(bindingPort))
            // The first description's serviceName becomes the name used in log messages.
            _manager ! Manager.Start(endpoint, listenPortPromise,
              serviceDescriptions.headOption.fold(AbstractSprayComponent.UnspecifiedServiceName)(_.serviceName))
          } catch {
            // A manager for this port already exists as a child of the actor system, so it is
            // rebound through the selection. _manager stays deadLetters in this case.
            case _: InvalidActorNameException =>
              // Service seems to be started multiple times. So lets rebind services.
              _managerSelection ! Manager.Rebind(endpoint, listenPortPromise)
            case e: Exception =>
              logger.error(s"Could not instantiate the binding manager actor!", e)
          }
        } else {
          // we already started the service, lets rebind.
          _manager ! Manager.Rebind(endpoint, listenPortPromise)
        }
      }
    }

    def stop(): Unit = startMonitor.synchronized {
      import sprayServiceConfig.timeout.sprayServiceManagerAsk

      // Kept so the old actor can still be stopped after _manager is reset below.
      val stoppingManager = _manager
      val unboundF = _manager.ask(Manager.Stop)(Timeout(sprayServiceManagerAsk.duration + serverRestartDelay))
      _manager = actorSystem.deadLetters
      if (stoppingManager != actorSystem.deadLetters) {
        // We need to wait for the service to send a response so we know that the port is freed and the stop is completed.
        // We try to wait at least 2 * the delay defined by the linger-timeout of the spray server.
        Try {
          // Blocks the caller for up to the ask timeout plus serverRestartDelay, e.g. 5s + 20s =
          // 25s. A timeout or an error is swallowed.
          Await.result(
            unboundF,
            sprayServiceConfig.timeout.sprayServiceManagerAsk.duration + serverRestartDelay
          )
        } recover { case _ =>
          // We ignore any potential error
          ()
        }
        // Runs whether or not Stopped arrived in time.
        actorSystem.stop(stoppingManager)
      }
    }

    /**
     * Null until startRestart or updateServiceDescriptions sets it.
     */
    private[this] var _serviceDescriptions: Seq[ServiceDescription] = _

    protected[this] def serviceDescriptions: Seq[ServiceDescription] = _serviceDescriptions

    protected[this] def updateServiceDescriptions(serviceDescriptions: Seq[ServiceDescription]): Unit = startMonitor.synchronized {
      _serviceDescriptions = serviceDescriptions
    }

    /**
     * Called once each time a Manager actor is constructed, with that actor's logger.
     */
    protected[this] def binding(logger: Logger): Binding

    protected[this] trait Binding extends SprayJsonSupport
      with TypeRouting
      with ValueTypeRegistryComponent
      with Logging {

      def routeDefinition: Route

      /**
       * Delegates to the enclosing component's registry.
       */
      override def valueTypeRegistry: ValueTypeRegistry = AbstractSprayComponent.this.valueTypeRegistry
    }

    //explicit parameter types would be needed for the actor constructor. So lets ignore them.
    //scalastyle:off
    protected[this] class Manager extends Actor with AkkaLogging {

      import Manager._

      /**
       * Replaced by each Start, so a Rebind's promise is the one completed after rebinding.
       */
      private[this] var _portPromise: Promise[Int] = _

      /**
       * Null until the first Start is handled.
       */
      private[this] var serverBinding: Future[ServerBinding] = _
      private[this] var _serviceMainName: Option[String] = None

      private[this] val service = binding(logger)

      /**
       * The Future callbacks below run on this dispatcher rather than inside the actor's message
       * handling.
       */
      private[this] implicit val ec: ExecutionContext = actorSystem.dispatcher

      private[this] implicit val implicitActorSystem = context.system
      private[this] implicit val materializer = ActorMaterializer()(implicitActorSystem)
      private[this] implicit val routingLog: RoutingLog = RoutingLog.fromActorContext
      private[this] implicit val routingSettings = RoutingSettings(implicitActorSystem)
      private[this] implicit val parserSettings = ParserSettings(configOverrides)

      /**
       * The probe succeeds only if a ServerSocket can be opened on the port; the socket is closed
       * again right away.
       */
      private[this] def isAvailable(portNr: Int): Boolean = {
        Try {
          IOUtils.withCloseable(new ServerSocket(portNr)) {
            _ => Done //We just need to be able to listen to the port, Done is returned to construct a valid type for the Try
          }
        }.isSuccess
      }

      /**
       * startTime stays fixed through the retries, so the deadline is startTime +
       * serverRestartDelay. With 20s, probes run at 0, 3, …, 18s, and the call fails at about 21s.
       */
      private[this] def pollForTermination(port: Int, startTime: Instant = Instant.now): Future[Unit] = {
        logger.debug(s"Polling for termination of port $port")
        if (startTime.plus(serverRestartDelay.asJoda) isBefore Instant.now) {
          Future.failed(new TimeoutException(s"Waiting for termination of port $port timed out"))
        } else {
          if (isAvailable(port)) {
            Future.successful(())
          } else {
            patternAfter(3 seconds, context.system.scheduler)(pollForTermination(port, startTime))
          }
        }
      }

      def receive: Actor.Receive = {

        // Binds asynchronously; the promise and the main name are stored first so the completion
        // callback and a later Rebind can use them.
        case Start(endpoint: InetSocketAddress, listenPortPromise: Promise[Int], serviceMainName) =>
          serverBinding = Http().bindAndHandle(service.routeDefinition, endpoint.getHostString, endpoint.getPort, settings = ServerSettings(configOverrides))
          //Make sure we know the promise for the port and servicemainname when rebinding
          _portPromise = listenPortPromise
          _serviceMainName = Some(serviceMainName)

          serverBinding onComplete {
            case Success(binding) =>
              val host = binding.localAddress.getHostName
              val port = binding.localAddress.getPort
              logger.info(s"${_serviceMainName.getOrElse("Service")} interface running on $host port $port")
              // Completes the caller's promise with the port that was actually bound.
              _portPromise success port

            case Failure(reason) =>
              //TODO: Handle failure. Reasons may be: port in use. What to do?
              logger.error(s"Could not bind, is there another service started on the same port? $reason", reason)
              // Fails the caller's promise with the cause attached.
              _portPromise failure (new IOException("Can't bind the service to the given port").initCause(reason))
          }
        case Stop =>
          // Captured now because sender() cannot be relied on inside the Future callbacks that run
          // later.
          val originator = sender()
          serverBinding foreach { binding =>
            binding.unbind() onComplete {
              case Failure(reason) =>
                //TODO: What to do here?
                logger.error(s"Unbinding failed: $reason", reason)
              case Success(_) =>
                logger.info(s"${_serviceMainName.getOrElse("Service")} interface stopped")
                // Stopped is sent only if the port frees before the deadline; otherwise nothing is
                // sent and stop's wait times out.
                pollForTermination(binding.localAddress.getPort) map { _ => originator ! Stopped }
            }
          }

        case Rebind(endpoint: InetSocketAddress, listenPortPromise: Promise[Int]) =>
          // Stop first and then restart
          logger.info(s"Rebinding ${_serviceMainName.getOrElse("Service")} interface.")
          // The new binding waits until the old one is unbound and its port can be opened again.
          serverBinding foreach { binding =>
            binding.unbind() onComplete {
              case Failure(reason) =>
                logger.error(s"Rebinding failed: $reason", reason)
              case Success(_) =>
                logger.info(s"${_serviceMainName.getOrElse("Service")} interface stopped")
                // Start goes through the mailbox so the new binding and the field updates happen
                // in message handling; the old main name is carried over.
                pollForTermination(binding.localAddress.getPort) map { _ => self ! Start(endpoint, listenPortPromise, _serviceMainName.getOrElse("Service")) }
            }
          }

        // Anything else is logged and dropped.
        case m => logger.warn(s"Ignoring unexpected message $m from ${sender()}")
      }
    }

    //scalastyle:on
  }

}
