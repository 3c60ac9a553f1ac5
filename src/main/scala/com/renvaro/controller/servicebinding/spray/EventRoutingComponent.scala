/*
 * Serves the event log over HTTP with three routes: a GET query with paging and filter parameters,
 * a GET for the events next to one event id, and a POST that acknowledges every matching event.
 * Each request first passes a per-client and a total rate check. Filter errors become 400 answers.
 * The criteria are narrowed to what the session may see before the query goes to the information
 * model root actor behind a circuit breaker.
 */
package com.renvaro.controller.servicebinding.spray

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.{Directive1, ExceptionHandler, Route}
import akka.pattern.ask
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.events.query.{AcknowledgementEventQueryCriterion, EventQueryCriterion, NoEvent}
import com.renvaro.controller.servicebinding.config.SprayServiceConfigComponent
import com.renvaro.controller.servicebinding.spray.json.EventJsonProtocol
import com.renvaro.controller.servicebinding.spray.utils.RequesterStore
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.logging.Logging
import org.joda.time.DateTime
import spray.json.{DeserializationException, JsonParser}

/**
  * Routes for querying and acknowledging the events of the event log (/v1/events).
  */
trait EventRoutingComponent {
  this: InformationmodelConfigComponent
    with SprayServiceConfigComponent
    with SprayUserAuthorizerComponent
    with SprayUserAuthenticatorComponent
    with ActorSystemComponent =>

  trait EventRouting extends InformationModelComponent {
    this: SprayJsonSupport
      with CircuitBreaking
      with Logging
      with SprayAuthorizer =>

    import EventJsonProtocol._

    /**
     * Request rates per client, shared by all event requests of this binding.
     */
    private[this] lazy val requesterStore = {
      import sprayServiceConfig.requesterMonitoring._
      new RequesterStore(ttlMinutes, maxPerMinute, maxTotalPerMinute, tau)
    }

    /**
     * Answers 429 to a client that requests more often than configured, or when all clients
     * together do.
     */
    private[this] def monitorRequester(route: Route): Route = extractClientIP { ip =>
      // The update and both checks run under one lock on the store, so concurrent requests cannot
      // interleave between recording a hit and reading the rates. The time is passed in seconds as
      // a Double.
      val tooMany = requesterStore.synchronized {
        requesterStore.update(ip, System.currentTimeMillis() / 1000.0D)
        requesterStore.clientTooGreedy(ip) || requesterStore.tooManyRequestInTotal()
      }
      if (tooMany) {
        logger.warn(s"Too many event requests from $ip")
        complete(StatusCodes.TooManyRequests -> "Too many requests.")
      } else route
    }

    // a timestamp in a filter that is not ISO 8601 fails its parse with an IllegalArgumentException
    private[this] val badFilterHandler = ExceptionHandler {
      // Catches the failures that a bad filter string, its JSON parse or its conversion can cause,
      // so they answer 400 instead of an internal error.
      case e @ (_: FilterRequestException | _: DeserializationException | _: JsonParser.ParsingException | _: IllegalArgumentException) =>
        complete(StatusCodes.BadRequest -> s"Invalid event filter: ${e.getMessage}")
    }

    private[this] def queryParameters: Directive1[EventQueryParameters] =
      // Defaults are drop 0, take EventQuery.DefaultTake, no count, no filter and ascending false.
      // For example, ?take=10&ascending=true yields EventQueryParameters(0, 10, false, None,
      // true).
      parameters("drop".as[Int] ? 0, "take".as[Int] ? EventQuery.DefaultTake, "count".as[Boolean] ? false, "filter".?, "ascending".as[Boolean] ? false)
        .tmap { case (drop, take, count, filter, ascending) => EventQueryParameters(drop, take, count, filter, ascending) }

    /**
     * Without service rights the query is restricted to the generally visible events.
     */
    private[this] def visibleFor(session: userManagement.Session)(criterion: EventQueryCriterion): EventQueryCriterion =
      // Adds a conjunction with the general visibility criterion, so a session without service
      // rights cannot widen its view through the filter it sends.
      if (checksForSession(session).areServiceEventsVisible) criterion
      else criterion && EventQueryCriterion.atLeastAsVisibleAsGeneral

    protected def eventRoute(session: userManagement.Session): Route = monitorRequester {
      implicit val timeout: Timeout = informationmodelConfig.timeout.informationModelAsk
      implicit val ec = actorSystem.dispatcher
      // Partially applied once per request, so all three routes narrow their criteria the same
      // way.
      val visible = visibleFor(session) _

      handleExceptions(badFilterHandler) {
        pathEndOrSingleSlash {
          get {
            queryParameters { parameters =>
              val query = parameters.toEventQuery
              completeWithCircuitBreaker {
                (informationModelRoot ? query.copy(criteria = visible(query.criteria))).mapTo[EventQueryResult]
              }
            }
          }
        } ~ path(LongNumber / "adjacent") { id =>
          get {
            parameter("filter".?) { filter =>
              // Drop, take, count and order play no part here; only the filter becomes a
              // criterion, through the same conversion the query route uses.
              val criterion = EventQueryParameters(0, 0, count = false, filter, ascending = false).toEventQuery.criteria
              completeWithCircuitBreaker {
                (informationModelRoot ? LoadAdjacentEvents(EventId.from(id), visible(criterion))).mapTo[AdjacentEventsResponse]
              }
            }
          }
        } ~ path("acknowledge") {
          post {
            queryParameters { parameters =>
              // only the unacknowledged notifications of the priorities the subject may acknowledge
              val permitted = EventQueryCriterion.permissionQuery(userManagement.permissionProfile(session))
              // NoEvent means the profile may acknowledge nothing, so authorize rejects the
              // request before any query is sent.
              authorize(permitted != NoEvent) {
                val query = parameters.toEventQuery
                // The criteria combine visibility, permission and unacknowledged state, and the
                // subject and the current time are recorded as the acknowledger. The answer is
                // plain 200 OK once the root actor replies, whatever the reply holds.
                val acknowledgement = BatchedAcknowledgementByQuery(
                  query.copy(criteria = visible(query.criteria) && permitted && AcknowledgementEventQueryCriterion(false)), session.subject.subjectId, DateTime.now())
                completeWithCircuitBreaker {
                  (informationModelRoot ? acknowledgement).map(_ => StatusCodes.OK)
                }
              }
            }
          }
        }
      }
    }
  }
}
