/*
 * Builds the Akka HTTP routes of the service binding, as two route traits that are mixed with the
 * item, type and history routings. The redirect route sends the index page and static resources to
 * a second scheme and port, and otherwise serves only anonymous item reads plus types and
 * histories, refusing internal item paths. The main route serves static files, the authenticated
 * event and item routes, type and history routes, and two optional groups: production certificate
 * endpoints and engineering-only testing endpoints. Both certificate and testing endpoints work
 * through the information model root actor, by ask or tell, and certificate files live in a local
 * directory. Alternatives joined with ~ are tried left to right, and the first one that does not
 * reject produces the response.
 */
package com.renvaro.controller.servicebinding.spray

import java.io.{File, FileNotFoundException}

import akka.Done
import akka.event.Logging
import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.model.Multipart.FormData
import akka.http.scaladsl.model.StatusCodes.Unauthorized
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers.{GenericHttpCredentials, HttpCredentials, `WWW-Authenticate`}
import akka.http.scaladsl.server._
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.directives.AuthenticationResult
import akka.pattern.ask
import akka.stream.ActorMaterializer
import akka.util.Timeout
import com.renvaro.controller.cloud.api.certificate.Certificate.PublicPrivateKeyMismatchException
import com.renvaro.controller.cloud.api.config.CloudConfigWithCA
import com.renvaro.controller.common.informationmodel.constants.UnitElements.FunctionsElement
import com.renvaro.controller.common.informationmodel.constants.cloud.CloudElements.{CertificateStateElement, CloudElement}
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements, NetworkElements}
import com.renvaro.controller.common.informationmodel.events.{AddEvent, DeleteAllEvents, Event, Priority}
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Read, ReadResponse, SessionData, Write}
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.renvaro.controller.common.informationmodel.symbollists.{CertificateState, EventVisibility, NotificationChannel, Quality}
import com.renvaro.controller.common.informationmodel.variables.{SymbolList, SymbolListRegistryComponent, ValueOnly, ValueTypeRegistryComponent, VariableValue}
import com.renvaro.controller.servicebinding.certificates.CloudCertificateUtilities
import com.renvaro.controller.servicebinding.spray.json.{AnyValueTypeJsonProtocolComponent, HistoryJsonProtocolComponent, ItemNodeJsonProtocolComponent}
import com.renvaro.controller.servicebinding.spray.utils.OptionalHistoryClientComponent
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.logging.LoggingComponent

import scala.concurrent.duration.DurationInt
import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

object ServiceRouteComponent {
  /**
   * First path segment of static resources; ServiceRoute builds both its index resource path and
   * its static path matcher from it.
   */
  val staticLocation = "static"

  /*
    the realm used for the basic authentication of service clients
   */
  val Realm = "Secure Service Client"

  /*
    The header field X-Requested-With selects the authentication mechanism used for a request.
   */
  val `X-Requested-With` = "X-Requested-With"

  /**
   * The value for the X-Requested-With header field which signals
   * that basic authentication should be used.
   */
  val ServiceClientAuthenticationType = "ServiceClientHttpRequest"

  val SystemIdPath: Path = Path(BaseElements.IdElement)
  /**
   * Information model path read by certificateStatusPath, composed with the / operator from
   * network, remote access, extensions, cloud and certificate state elements.
   */
  val CertificateStatePath: Path =
    BaseElements.NetworkElement / NetworkElements.RemoteAccessElement / FunctionSubElements.ExtensionsElement /
      CloudElement / CertificateStateElement

}

/**
 * The self-type pulls in the actor system, authentication, authorization, JSON protocols, SSL
 * configuration, registries and logging, so the nested route traits can use their members
 * directly.
 */
trait ServiceRouteComponent extends AbstractServiceRouteComponent {
  this: SprayServiceBindingComponent
    with ActorSystemComponent
    with SprayUserAuthenticatorComponent
    with SprayUserAuthorizerComponent
    with AnyValueTypeJsonProtocolComponent
    with ItemNodeJsonProtocolComponent
    with HistoryJsonProtocolComponent
    with OptionalHistoryClientComponent
    with SslConfigurationComponent
    with SymbolListRegistryComponent
    with ValueTypeRegistryComponent
    with LoggingComponent =>

  trait ServiceRouting extends AbstractServiceRouting {
    this: SprayServiceBinding =>

    /**
     * Selects the log level of the main route's request/result logging: Debug by default, Info
     * when overridden to true.
     */
    def extendedLogging: Boolean = false

    /**
     * The self-type requires ItemRouting, TypeRouting and HistoryRouting, whose itemRoute,
     * typeRoute and historyRoute are reused below.
     */
    trait RedirectRoute extends AbstractServiceRoute {
      this: ItemRouting with TypeRouting with HistoryRouting =>

      /**
       * The port to redirect to
       *
       * @return The server port for redirection.
       */
      def securePort: Int

      /**
       * Scheme used for the redirects
       *
       * @return the scheme to indicate a secure connection
       */
      def redirectScheme: String

      /**
       * Matcher for the internal part of the information model. Used to disallow access
       */
      def internalPathMatcher: PathMatcher1[String] = "Devices" / Segment / "Internal"

      val routeDefinition: Route =
        // Each request is logged through showRequest before any matching happens.
        logRequest(showRequest _) {
          (path("") {
            // redirect the index page to the secure scheme
            pathEnd {
              // Only the host name of the request is kept; the scheme and port of the target come
              // from redirectScheme and securePort.
              extractHost { hn =>
                // 307 tells the client to repeat the same method against the new URI.
                redirect(Uri.from(scheme = redirectScheme, host = hn, port = securePort), StatusCodes.TemporaryRedirect)
              }
            }
          } ~ path("static" / Remaining) { pathRest =>
            // redirect all static resource requests
            extractHost { hn =>
              // The remaining segments after "static" are appended again, so the same resource is
              // requested on the redirect target.
              redirect(Uri.from(scheme = redirectScheme, host = hn, port = securePort, path = s"/static/${pathRest}"), StatusCodes.TemporaryRedirect)
            }
          }) ~ pathPrefix("v1") {
            (pathPrefix("items") {
              prohibitInternalItems() ~ get {
                // items are only read with the anonymous session here
                itemRoute(userManagement.RemoteAnonymousSession)
              }
            } ~ pathPrefix("types") {
              typeRoute
            }) ~ pathPrefix("histories") {
              historyRoute
            } ~ path("vendorinformationmodel.xsl") {
              getFromResource("vendorinformationmodel.xsl")
            }
          }
        }

      /**
       * Route to prohibit access to internal part of the model.
       */
      private[this] def prohibitInternalItems(): Route =
        // pathPrefixTest matches without consuming, so the path directive below still sees the
        // full remainder including Devices/<segment>/Internal. The extracted segment is ignored.
        pathPrefixTest(internalPathMatcher) { _ =>
          // This must match the whole remainder; if it does not, this route rejects and the GET
          // item route after it is tried.
          path(InformationModelPathMatchers.Path) { informationModelPath =>
            // we prohibit access to any internal path
            complete(HttpResponse(StatusCodes.Forbidden, entity = HttpEntity(s"""Access to path "$informationModelPath" is not allowed over an insecure connection.""")))
          }
        }

    }

    /**
     * The self-type supplies the default asynchronous authenticator used by handleWithAuth, the
     * authorizer, circuit breaking and logging.
     */
    trait ServiceRoute extends AbstractServiceRoute
      with EventRouting
      with ItemRouting
      with TypeRouting
      with HistoryRouting
      with ValueTypeRegistryComponent
      with SprayJsonSupport {
      this: AbstractAsyncAuthenticator[userManagement.Session]
        with SprayAuthorizer
        with CircuitBreaking
        with com.renvaro.controller.utils.logging.Logging =>

      import ServiceRouteComponent._

      /**
       * Derived once from staticPostfix. None gives "/static/index.html" and the matcher "static";
       * Some("v2") gives "/static/v2/index.html" and the matcher "static"/"v2".
       */
      protected[this] val (versionedIndexResource, staticPathMatcher) = {
        staticPostfix.fold(Tuple2(s"/$staticLocation/index.html", staticLocation: PathMatcher[Unit])) {
          postfix => Tuple2(s"/$staticLocation/$postfix/index.html", staticLocation / postfix: PathMatcher[Unit])
        }
      }

      protected[this] def redirectToVersionedEntry(): StandardRoute =
        redirect(Uri(versionedIndexResource), StatusCodes.TemporaryRedirect)

      /**
       * Being lazy, the route is built on first access rather than during trait initialization, by
       * which point mixed-in members such as staticPostfix are set. The two unlogged alternatives
       * handle the root path and the unversioned index. Everything else passes through commonLog
       * and is tried in order: static files, dynamic routes, testing routes, production routes.
       */
      lazy val routeDefinition: Route = {
        (path("") {
          get {
            redirectToVersionedEntry()
          }
        } ~ path(s"$staticLocation" / "index.html") {
          // With a postfix the unversioned index is redirected to the versioned one. Without a
          // postfix this rejects, so the static prefix route below serves static/index.html
          // itself.
          if (staticPostfix.isDefined) {
            get {
              redirectToVersionedEntry()
            }
          } else {
            reject
          }
        }) ~
          logRequestResult(commonLog(if (extendedLogging) Logging.InfoLevel else Logging.DebugLevel) _) {
            (pathPrefix(staticPathMatcher) {
              // Serves the rest of the path after the static prefix from staticSource.
              getStaticResource(staticSource)
            } ~ dynamicRoutes) ~ testingRoutes ~ productionRoutes
          }
      }

      /**
       * Routes and endpoints for production use. Certificate and cloud connectivity related
       */
      private[this] def productionRoutes: Route = {
        // When production access is disabled the whole group rejects, and none of these endpoints
        // can match.
        if (productionAccessEnabled) {
          // Both the status and the upload endpoints match v1/certificate. They are told apart by
          // method: HEAD gives the status and PUT the upload. The generateKeyPair and CSR
          // endpoints sit one level deeper, under certificate/.
          pathPrefix("v1") {
            certificateStatusPath ~
              ProductionRoutes.uploadSignedCertificatePath ~
              pathPrefix("certificate") {
                ProductionRoutes.generateKeyPairPath ~
                  ProductionRoutes.csrPath
              }
          }
        } else {
          reject()
        }
      }

      /**
       * Holds the dispatcher, configuration, certificate directory and materializer shared by the
       * upload, key generation and CSR routes. As a Scala object it is initialized on first use.
       */
      private[this] object ProductionRoutes {

        /**
         * The IO dispatcher is used for the futures of the upload and CSR routes, and implicitly
         * for the calls into SslConfiguration and CloudCertificateUtilities.
         */
        implicit private[this] val ec: ExecutionContext =
          actorSystem.dispatchers.lookup(com.renvaro.controller.common.informationmodel.logic.DispatcherKeys.IODispatcher)
        private[this] val cloudConfigWithCa: CloudConfigWithCA = CloudConfigWithCA(actorSystem.settings.config)

        /**
         * Directory holding the generated CSR and private key, and the target of certificate
         * installation.
         */
        private[this] val csrCertDir: File = new File(cloudConfigWithCa.cloud.generatedCertificateDirPath)

        /**
         * Needed by toStrict when the multipart upload is buffered.
         */
        implicit private[this] val materializer: ActorMaterializer = ActorMaterializer()(actorSystem)

        /**
         * Triggers the generation of a key pair and CSR.
         * Completes with 200 without waiting for the generation to finish.
         */
        def generateKeyPairPath: Route = {
          // The block inside post is evaluated for each matching request, so createCSR is started
          // per POST. Its outcome is not awaited, and a failure does not reach the client.
          path("generateKeyPair") {
            post {
              // Ask timeout passed implicitly to createCSR for its information model requests.
              implicit val informationModelRequestTimeout: Timeout = informationmodelConfig.timeout.informationModelAsk
              CloudCertificateUtilities.createCSR(informationModelRoot, csrCertDir, ServiceRouteComponent.this)
              complete(StatusCodes.OK, "")
            }
          }
        }

        /**
         * Reads and returns the current CSR from the local file system. Does not involve the information model.
         */
        def csrPath: Route = {
          path("CSR") {
            get {
              // A missing CSR file is answered with 404, for example before any key pair was
              // generated. Any other failure is logged and answered with 500.
              onComplete(SslConfiguration.readCsr(csrCertDir)) {
                case Success(csr) =>
                  complete(StatusCodes.OK, csr)
                case Failure(_: FileNotFoundException) =>
                  complete(StatusCodes.NotFound, "")
                case Failure(other) =>
                  logger.error("Failed to read CSR", other)
                  complete(StatusCodes.InternalServerError, "")
              }
            }
          }
        }

        /**
         * Upload the signed public key and the optional CA chain to the system.
         */
        def uploadSignedCertificatePath: Route = {
          // The file object is built once with the route, but exists() below is checked on each
          // PUT.
          val privateKeySourceFile = new File(csrCertDir, SslConfiguration.iotPrivateKeyFileName)

          path("certificate") {
            put {
              // A signed certificate can only be installed while the private key that produced the
              // CSR is still present; otherwise the answer is 409.
              if (!privateKeySourceFile.exists()) {
                // the private key is missing, thus we cannot use the CSR
                // anymore, as the public/private key do not match anymore.
                complete(StatusCodes.Conflict, "The private key associated with this certificate has been deleted since generating the CSR." +
                  "This request can't be fulfilled.")
              } else {
                entity(as[FormData]) { entities: FormData =>
                  onComplete {
                    // toStrict buffers every form part in memory within 5 seconds. A failure there
                    // falls into the generic case below and gives 500.
                    entities.toStrict(5.seconds) flatMap { (entity: FormData.Strict) =>
                      // Returns the first part with the given name, decoded as UTF-8, or None when
                      // there is no such part.
                      def strictPart(name: String): Option[String] =
                        entity.strictParts.find(_.name == name).map(_.entity.data.utf8String)

                      // A missing "key" part fails with IllegalArgumentException and therefore
                      // 400. The "chain" part is optional and is passed on as an Option.
                      strictPart("key").fold(Future.failed[Done](new IllegalArgumentException("Empty signed public key!"))) { publicKey =>
                        CloudCertificateUtilities.verifyCopyAndCleanUp(publicKey, cloudConfigWithCa, ServiceRouteComponent.this, csrCertDir, strictPart("chain"))
                      }
                    }
                  } {
                    // 200 on installation. A key mismatch or an illegal argument gives 400.
                    // Anything else is logged and gives 500.
                    case Success(_) =>
                      complete(StatusCodes.OK, "")
                    case Failure(_: PublicPrivateKeyMismatchException) =>
                      complete(StatusCodes.BadRequest, "")
                    case Failure(_: IllegalArgumentException) =>
                      complete(StatusCodes.BadRequest, "")
                    case Failure(ex) =>
                      logger.error("Failed to install signed public key", ex)
                      complete(StatusCodes.InternalServerError, "")
                  }
                }
              }
            }
          }
        }
      }

      /**
       * Request and return information about the system's certificate state,
       * i.e. is a valid certificate installed or not.
       * Throws internal technical information into the log.
       *
       * @return a simple route with a 200 (Valid) 204 (Invalid) or 500 (reading errors)
       */
      def certificateStatusPath: Route = {
        implicit val informationModelRequestTimeout: Timeout = informationmodelConfig.timeout.informationModelAsk
        // The read request is built once, when the route is built, and is addressed with the
        // default system session.
        val readState = AddressedV2(CertificateStatePath, SessionData.defaultSystem, Read)
        path("certificate") {
          head {
            // The ask is started for each HEAD request, and its reply or failure selects the
            // status code.
            onComplete(informationModelRoot ? readState) {
              // 200 needs both the Valid state and a quality classified as good. Valid with a bad
              // quality falls through to the next case and gives 204.
              case Success(ReadResponse(_, vv @ ValueOnly(CertificateState.ValueType(CertificateState.Valid)))) if Quality.QualityClassification(vv.quality).isGood =>
                complete(StatusCodes.OK)
              // Any other certificate state value gives 204.
              case Success(ReadResponse(_, ValueOnly(CertificateState.ValueType(_)))) =>
                complete(StatusCodes.NoContent)
              // A reply of any other shape is logged as a warning and also answered with 204.
              case Success(other) =>
                logger.warn(s"Got unexpected response when querying CertificateState: '$other'")
                complete(StatusCodes.NoContent)
              // Ask failures, including timeouts, give 500.
              case Failure(ex) =>
                logger.error("Failed to query certificate status", ex)
                complete(StatusCodes.InternalServerError)
            }
          }
        }
      }

      /**
       * Wraps restrictedRoute in authentication and in 401 handling for anonymous sessions.
       * Written as ctx => (...)(ctx) so the request is available to build authentication
       * challenges.
       */
      private def handleWithAuth(restrictedRoute: userManagement.Session => Route): Route =
        ctx => (
          optionalHeaderValueByName(`X-Requested-With`) { requestedWithOpt =>

            // Runs the map over the authentication future.
            implicit val ec = actorSystem.dispatcher

            // Only the exact header value "ServiceClientHttpRequest" selects HTTP basic
            // authentication. An absent or different value uses this route's own authenticator.
            val authenticator: AbstractAsyncAuthenticator[userManagement.Session] =
              requestedWithOpt match {
                case Some(ServiceClientAuthenticationType) =>
                  // service clients are authenticated with http basic auth
                  ServiceClientBasicAuthenticator(userManagement, this, Realm)
                case _ => this
              }
            // A session yields success. A None yields a failure with the selected authenticator's
            // challenge, which rejects the request with that challenge.
            authenticateOrRejectWithChallenge {
              (given: Option[HttpCredentials]) => {
                // generic credentials are not handled by the authenticators and are treated as missing
                val useCreds = given match {
                  // Generic credentials are dropped with a warning, so the authenticator sees the
                  // request as one without credentials.
                  case Some(ghc: GenericHttpCredentials) =>
                    logger.warn(s"There was an unrecognized request with generic http credentials: ${ghc.scheme}")
                    None
                  case x => x
                }
                authenticator.authenticate(useCreds) map {
                  case Some(session) =>
                    AuthenticationResult.success(session)
                  case None =>
                    AuthenticationResult.failWithChallenge(authenticator.challengeForRequest(ctx.request))
                }
              }
            } { session =>
              // Only an authorization failure of the anonymous session becomes 401 with a
              // WWW-Authenticate challenge, prompting the client for credentials. For an
              // authenticated session the default handler answers it.
              val rejectionHandler = RejectionHandler.newBuilder
                .handle { case AuthorizationFailedRejection if session == userManagement.RemoteAnonymousSession =>
                  // session is anonymous,
                  // thus we have to trigger an auth response so the client can provide credentials
                  respondWithHeaders(`WWW-Authenticate`(authenticator.challengeForRequest(ctx.request))) {
                    complete(Tuple2(Unauthorized, "Path cannot be accessed. Missing credentials."))
                  }
                }
                .result() withFallback RejectionHandler.default
              // Rejections from restrictedRoute that the handler covers become responses here,
              // instead of passing on to later alternatives.
              handleRejections(rejectionHandler) {
                restrictedRoute(session)
              }
            }
          }
        )(ctx)

      /**
       * Events and items go through handleWithAuth, and items are also logged at Debug. Types,
       * histories and the XSL resource are served without authentication.
       */
      private def dynamicRoutes: Route = {
        pathPrefix("v1") {
          (pathPrefix("events") {
            handleWithAuth { session =>
              eventRoute(session)
            }
          } ~ pathPrefix("items") {
            logRequestResult(commonLog(Logging.DebugLevel) _) {
              handleWithAuth { session =>
                itemRoute(session)
              }
            }
          }) ~ pathPrefix("types") {
            typeRoute
          } ~ pathPrefix("histories") {
            historyRoute
          } ~ path("vendorinformationmodel.xsl") {
            getFromResource("vendorinformationmodel.xsl")
          }
        }
      }

      /**
       * Some extra rest endpoints only enabled in special testing/engineering mode.
       */
      def testingRoutes: Route = {
        // Outside an engineering build the whole testing group rejects.
        if (isEngineeringBuild) {
          TestingRoutes.setPvQuality ~
            TestingRoutes.makeSomeEvents ~
            TestingRoutes.makeEvent ~
            TestingRoutes.makeEventResetCounter ~
            TestingRoutes.deleteAllEvents
        } else {
          reject
        }
      }

      private[this] object TestingRoutes {

        /**
         * Sets the quality of the PV of a function to a certain value.
         */
        def setPvQuality: Route = {
          path("testing" / "setPvQuality") {
            get {
              // Defaults are the function "Temperature" and the name of Quality.BadSensorFailure.
              parameter("function".?[String](default = "Temperature"), "quality".?[String](default = Quality.BadSensorFailure.name)) {
                (function, newQuality) => {
                  // For example function=Temperature gives unitPath/Functions/Temperature/PV,
                  // canonicalized.
                  val pvPath = (unitPath / FunctionsElement / ChildReference(function) / FunctionSubElements.PVElement).canonicalized

                  implicit val ec = actorSystem.dispatcher
                  implicit val timeout: Timeout = informationmodelConfig.timeout.informationModelAsk

                  (informationModelRoot ? AddressedV2(pvPath, SessionData.defaultSystem, Read)) foreach {
                    // Only a variable value reply leads to a write; any other reply leaves the PV
                    // unchanged.
                    case ReadResponse(_, value: VariableValue[Any]) =>
                      // the value is reset to the default of its value type
                      val newPv = value.copy(value = value.valueType.default, quality = Quality(newQuality))
                      informationModelRoot ! AddressedV2(pvPath, SessionData.defaultSystem, Write(newPv))
                    case _ => // ok, don't set then ...
                  }
                  complete("OK")
                }
              }
            }
          }
        }

        /**
         * Adds some fake events to the information model.
         */
        def makeSomeEvents: Route = {
          path("testing" / "makeSomeEvents") {
            get {
              // Defaults are 20 events, no notification and not more important than warn.
              parameter("count".?[Int](default = 20), "notification".?[Boolean](default = false), "moreImportantThanWarn".?[Boolean](default = false)) {
                (count, notification, moreImportantThanWarn) => {
                  if (notification) {
                    // With notification set, count acknowledge events are sent, each built with
                    // the importance flag.
                    for (_ <- 0 until count) {
                      informationModelRoot ! FakeEvents.getAcknowledgeEvent(moreImportantThanWarn)
                    }
                  } else {
                    // Otherwise the first count events of the fake event sequence are sent one by
                    // one.
                    FakeEvents().take(count).foreach(informationModelRoot ! _)
                  }
                  complete("OK")
                }
              }
            }
          }
        }

        /**
         * Looks a symbol up by name and throws IllegalArgumentException for an unknown name.
         * makeEvent's catch turns that into a help response. The return type depends on the list
         * passed in.
         */
        private[this] def getSymbol[S <: SymbolList](s: S)(name: String): s.Symbol =
          s.get(name).getOrElse(throw new IllegalArgumentException(s"Illegal Symbol $name for SymbolList $s"))

        /**
         * Adds configurable fake events to the information model.
         */
        def makeEvent: Route = {
          path("testing" / "makeEvent") {
            get {
              // Every parameter is read as a string with a default, so all parsing happens below,
              // inside the try.
              parameter(
                "msg".?[String](default = "No message available"),
                "priority".?[String](default = "Notice"),
                "channels".?[String](default = ""),
                "visibility".?[String](default = "General"),
                "floody".?[String](default = "false"),
                "amount".?[String](default = "1"),
                "context".?[String](default = ""),
                "help".?[String](default = "false")
              ) {
                (msg, priorityString, channelsString, visibilityString, floodyString, amountStr, contextParam, showHelp) => {
                  try {
                    // Names are normalized with toLowerCase.capitalize, so "WARN" and "warn" both
                    // become "Warn".
                    val priority = getSymbol(Priority)(priorityString.toLowerCase.capitalize)
                    // Comma-separated names are trimmed and normalized one by one; unknown names
                    // are dropped by flatMap. For example "audible, visual" yields Audible and
                    // Visual.
                    val channels = channelsString.split(",").flatMap(v => NotificationChannel.Type.get(v.trim().toLowerCase.capitalize)).toSet
                    val visibility = getSymbol(EventVisibility)(visibilityString.toLowerCase.capitalize)
                    // A context that does not parse as a path throws and ends in the help
                    // response.
                    val context = Path.Formatter.fromString(contextParam).getOrElse {
                      throw new IllegalArgumentException(s"Illegal Path ${contextParam}.")
                    }

                    // A non-integer amount falls back to 1; zero or a negative amount gives an
                    // empty range and no events.
                    val amount = Try(amountStr.toInt).toOption.getOrElse(1)

                    val events: Seq[Event] = for (_ <- 1 to amount) yield {
                      FakeEvents.FakeEvents.makeEvent(priority, channels, visibility, msg, context)
                    }

                    // The body lists each event on its own line, followed by the help text when
                    // help was requested.
                    val completeStr = events.mkString("\n") + "\n " + makeEventHelp(msg, None, showHelp)

                    // toBoolean throws for anything but true or false in any letter case, which
                    // the catch below answers with help.
                    if (!floodyString.toBoolean) {
                      // send the events for persisting to the model and complete the http request afterwards
                      complete {
                        // Each event is wrapped in AddEvent with ack and asked. traverse waits for
                        // every ack within 30 seconds, and a failed or timed-out ask fails the
                        // response future.
                        implicit val timeout: Timeout = Timeout(30.seconds)
                        implicit val ec = actorSystem.dispatcher
                        Future.traverse(events)(informationModelRoot ? AddEvent(_, ack = true)) map (x => completeStr)
                      }
                    } else {
                      // just send the events for being persisted and complete the http request.
                      // Note the events may be added after the response.
                      events.foreach(informationModelRoot ! _)
                      // Events are told as plain Event messages, not wrapped in AddEvent, and the
                      // response is sent without waiting for them.
                      complete(completeStr)
                    }
                  } catch {
                    // Only exceptions thrown while the route block runs are caught here; failures
                    // inside the ask futures are not.
                    case NonFatal(ex) => // user made an input error
                      // Help is forced on so the failure reason and usage are returned.
                      complete(makeEventHelp(msg, Some(ex), "true"))
                  }
                }
              }
            }
          }
        }

        /**
         * Help is returned for any value other than exactly "false", so "False" also shows it;
         * otherwise the result is an empty string.
         */
        private def makeEventHelp(msg: String, ex: Option[Throwable], showHelp: String): String =
          if (showHelp != "false") {
            s"""
               | ${ex.fold("")(ex1 => s"Unrecognized makeEvents Parameters! No event generated. Reason: $ex1")}
               |
               |Usage: 'makeEvent' creates a typed event with one string parameter.
               |        If no parameters are specified, a default event is generated:
               |        [n] No message available #? [Fake.10] (Notice, single, unspecified) at 2018-05-25T07:48:00.545Z (unknown session) [General]
               |
               | [host]/testing/makeEvent?help=(true|false)&msg=[some url encoded message]&priority=(Info|Notice|Warn|Error)&channels=([empty]|Visual|Audible,Visual)&visibility=(General|Service)&floody=(true|false)&amount=[integer]&context=[url encoded context path]
               |
               | help:       Any value different than the default 'false' will show this help info.
               |
               | msg:        The message added to the event as string parameter.
               |             The message will be enriched with a sequence number: [n] ${msg}
               |
               | priority:   The event priority is used to decide about notification color and event icon.
               |
               | channels:   If a event shall be displayed in the notification bar
               |             one MUST provide the channel 'Visual'.
               |             Audible requires 'Visual'.
               |             Thus, for an event is published over an audible notification channel
               |             MUST also be published over the visual channel 'channels=Audible,Visual'.
               |             The user can only via visual notification channel mute the audible channel.
               |
               | visibility: The event visibility is either 'General' which means visible for all
               |             or restricts visibility to 'Service' only.
               |
               | floody:     Sends the event immediately
               |             and does not wait for the event to be added before delivering the result.
               |             This holds true for each event created according to the 'amount' parameter.
               |
               | amount:     The number of events to send, that is how often the single event is duplicated.
               |             Defaults to 1.
               |
               | context:    The context path of the event. E.g. Units/Left, Units/1/Functions/Agitation.
               |             The context is the path of what is affected by / causing the event.
               |""".stripMargin
          } else {
            ""
          }

        /**
         * Resets the event counter used for fake event creation
         */
        def makeEventResetCounter: Route =
          path("testing" / "resetEventCounter") {
            get {
              complete {
                // Runs inside complete's block, so the counter is reset on every matching request.
                FakeEvents.FakeEvents.resetCounter()
                "Done\n"
              }
            }
          }

        /**
         * Deletes all events from the information model
         */
        def deleteAllEvents: Route =
          path("testing" / "deleteAllEvents") {
            get {
              complete {
                // Waits up to 30 seconds for the deletion reply; the reply content is ignored and
                // a fixed confirmation text is returned.
                implicit val timeout: Timeout = Timeout(30.seconds)
                implicit val ec = actorSystem.dispatcher

                (informationModelRoot ? DeleteAllEvents).map { deletionResult =>
                  "All events were deleted.\n"
                }
              }
            }
          }

      }

    }
  }
}
