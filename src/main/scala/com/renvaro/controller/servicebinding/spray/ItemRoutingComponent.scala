/*
 * Serves HTTP routes that read and write items of the information model at a URL path. A path
 * match leads to itemRoutes, which reads the query parameters and checks read permission. It then
 * sends GET to a JSON or an XML browse handler, and PATCH or POST to a write handler. Each handler
 * asks the model's root actor first, to resolve the path (Browse) or to apply a write. On success
 * it walks the resolved subtree with IMStructureWalker. Under a circuit breaker, the reply is
 * turned into an Either: the node on success, PathNotFound or Error otherwise.
 */
package com.renvaro.controller.servicebinding.spray

import akka.event.BusLogging
import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.marshallers.xml.ScalaXmlSupport.defaultNodeSeqMarshaller
import akka.http.scaladsl.model.Uri
import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.server.Directive.{addByNameNullaryApply, addDirectiveApply}
import akka.http.scaladsl.server.Directives.{_enhanceRouteWithConcatenation, _string2NR, as, entity, extractUri, get, parameter, path, patch, post, reject, respondWithHeaders}
import akka.http.scaladsl.server.Route
import akka.http.scaladsl.unmarshalling.{FromRequestUnmarshaller, GenericUnmarshallers, Unmarshaller}
import akka.pattern.ask
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Browse, BrowseResponse, DefaultSessionData, Error, PathNotFound, SessionData, WriteResponse}
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, IMStructureWalker, ImStructureToXmlConversion, ItemNode, Path}
import com.renvaro.controller.common.informationmodel.variables.ValueTypeRegistryComponent
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.logging.Logging

import scala.concurrent.{ExecutionContext, Future}
import scala.xml.NodeSeq
import com.renvaro.controller.servicebinding.spray.json.{AnyValueTypeJsonProtocolComponent, ItemNodeJsonProtocolComponent}
import spray.json.RootJsonReader

/**
  * Routes for browsing and writing items of the information model.
  */
trait ItemRoutingComponent {
  // Needs config, user authorization and authentication, JSON formats, the actor system and the
  // value-type registry from the enclosing component mix.
  this: InformationmodelConfigComponent
    with SprayUserAuthorizerComponent
    with SprayUserAuthenticatorComponent
    with AnyValueTypeJsonProtocolComponent
    with ItemNodeJsonProtocolComponent
    with ActorSystemComponent
    with ValueTypeRegistryComponent =>

  trait ItemRouting extends InformationModelComponent with GenericUnmarshallers {
    this: SprayJsonSupport
      with CircuitBreaking
      with Logging
      with AbstractAsyncAuthenticator[userManagement.Session]
      with SprayAuthorizer =>

    import ImStructureToXmlConversion._
    import akka.http.scaladsl.server.Directives.{authorize => sprayAuthorize}

    /**
     * Gates the xmlstructure format: without it such requests are rejected.
     */
    def isEngineeringBuild: Boolean

    import InformationModelPathMatchers.Path

    /**
     * Implicit logging adapter on the actor system's event stream, for the directives and
     * marshallers that need one.
     */
    implicit val loggingContext = new BusLogging(actorSystem.eventStream, "spray logging context", AbstractSprayComponent.getClass)

    protected def itemRoute(session: userManagement.Session): Route = path(Path){path => itemRoutes(path, session)}

    private def handleXmlGetRequests(maxDepth: Int, informationModelPath: Path, session: userManagement.Session): Route = {
      implicit val ex = actorSystem.dispatcher

      extractUri { uri =>
        logger.info(s"Got xml structure request, URI: $uri.")

        import ResponseEitherMarshaller._
        completeWithCircuitBreaker {
          implicit val timeout: Timeout = informationmodelConfig.timeout.informationModelAsk
          (informationModelRoot ? AddressedV2(informationModelPath, SessionData.defaultSystem, Browse)).flatMap {
            case BrowseResponse(canonicalPath, _) => {
              val profile = userManagement.permissionProfile(session)
              val domainInfoF: Future[ItemNode] = IMStructureWalker.fDeepDomainInfo(canonicalPath,
                informationModelRoot,
                maxDepth = Some(maxDepth),
                pathPermittedCheck = p => profile.isPathVisible(p))
              itemNodeToXmlNodeF(domainInfoF) map {modelNode => Right(prependXmlInfo(prependCopyright(modelNode)))}
            }
            // Model failures go out as Left values, so the either marshaller can render them
            // instead of failing the future.
            case e: PathNotFound => Future(Left(e))
            case e: Error => Future(Left(e))
          }
        }
      }
    }

    private[this] def itemRoutes(path: Path, session: userManagement.Session): Route =
      // maxDepth defaults to 2. format and refresh are optional, and refresh must parse as an Int.
      parameter("maxDepth" ? 2, "format".?, "refresh".as[Int].?) { (maxDepth, format, refresh) =>
        // Read permission on the canonical path is checked before method dispatch, so it also
        // applies to PATCH and POST.
        sprayAuthorize(checksForSession(session).pathReadIsPermitted(path.canonicalized)) {
          get {
            format match {
              // In non-engineering builds the xmlstructure format is rejected rather than served
              // as JSON.
              case Some("xmlstructure") => if (isEngineeringBuild) handleXmlGetRequests(maxDepth, path, session) else reject
              case _ => handleGetRequests(path, maxDepth, refresh, session)(actorSystem.dispatcher)
            }
          } ~ (patch | post) {
            handlePatchPostRequests(path, session)(actorSystem.dispatcher)
          }
        }
      }

    private[this] def handleGetRequests(path: Path, maxDepth: Int, refresh: Option[Int], session: userManagement.Session)(implicit context: ExecutionContext): Route = {
      // Taken per request, so the debug log shows the total time to the walk result; for example,
      // 25,000,000 ns elapsed logs 25 ms.
      val processingBegin = System.nanoTime
      import ItemNodeJsonProtocol._
      import ResponseEitherMarshaller._

      def body(uri: Uri) = {
        completeWithCircuitBreaker {
          val checks = checksForSession(session)
          // The walk keeps only child paths the session may read, the same check the route applied
          // to the requested path.
          val pathIsOkCheck = (path: CanonicalPath) => checks.pathReadIsPermitted(path)

          implicit val timeout = informationmodelConfig.timeout.informationModelAsk
          (informationModelRoot ? AddressedV2(path, SessionData.defaultSystem, Browse)).flatMap {
            case BrowseResponse(canonicalPath, _) => IMStructureWalker.fDeepDomainInfo(
              canonicalPath,
              informationModelRoot,
              maxDepth = Some(maxDepth),
              pathPermittedCheck = pathIsOkCheck) map { result =>
              logger.debug(s"Executing deep domain info future for uri ${uri} in ${(System.nanoTime - processingBegin) / 1000000} ms.")
              Right(result)
            }
            case e: PathNotFound => Future(Left(e))
            case e: Error => Future(Left(e))
          }
        }
      }

      extractUri{uri: Uri =>
        refresh match {
          // With refresh=5 the reply carries "Refresh: 5; <request URI>". A negative delay falls
          // through and adds no header.
          case Some(delay: Int) if (delay >= 0) => respondWithHeaders(RawHeader("Refresh", s"$delay; $uri")){body(uri)}
          case _ => body(uri)
        }
      }
    }

    /**
     * Reads the entity as a string, parses it as JSON and converts it with the given reader. Parse
     * or conversion errors surface as unmarshalling failures.
     */
    private[this] def jsonUnmarshaller[T](implicit reader: RootJsonReader[T]): FromRequestUnmarshaller[T] = {
      import spray.json._

      messageUnmarshallerFromEntityUnmarshaller(Unmarshaller.stringUnmarshaller.map(_.parseJson.convertTo[T]))
    }

    private[this] def handlePatchPostRequests(path: Path, session: userManagement.Session)(implicit context: ExecutionContext): Route = {
      import ItemNodeJsonProtocol._
      import ResponseEitherMarshaller._

      // The body is unmarshalled before the write permission check runs, on top of the read check
      // already passed.
      entity(as(jsonUnmarshaller(AnyValueTypeJsonProtocol.AnyWriteJsonReader))){write =>
        sprayAuthorize(checksForSession(session).pathWriteIsPermitted(path.canonicalized)){
          completeWithCircuitBreaker {
            implicit val timeout = informationmodelConfig.timeout.informationModelAsk
            (informationModelRoot ? AddressedV2(path, DefaultSessionData(session.subject.subjectId), write.copy(write.value.copy(subjectId = session.subject.subjectId)(write.value.valueType)))) flatMap {
              // The reply is only the written node itself (depth 0), with no permission filter
              // passed to the walk.
              case WriteResponse(canonicalPath, _, _, _) => IMStructureWalker.fDeepDomainInfo(canonicalPath, informationModelRoot, maxDepth = Some(0)) map {Right(_)}
              case e: PathNotFound => Future(Left(e))
              case e: Error => Future(Left(e))
            }
          }
        }
      }
    }
  }
}
