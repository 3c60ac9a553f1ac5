/*
 * Serves GET requests for the history of variables under an information-model path. The route
 * turns the `from`, `until`, `resolution` and `paths` parameters into a `HistoryQuery`. When a
 * history actor is configured, it creates a `VariableHistoryInfoActor` for the request, asks it
 * under a circuit breaker, and maps `Left` results to status codes. Errors found while reading the
 * parameters are thrown and caught at the end of the route as 400 responses. The companion object
 * holds the exception type and the timestamp parser that the route uses.
 */
package com.renvaro.controller.servicebinding.spray

import akka.http.scaladsl.marshalling.Marshaller
import akka.http.scaladsl.model._
import akka.http.scaladsl.server.Directives._

import akka.http.scaladsl.server.Route
import HistoryRoutingComponent.{QueryException, toDateTime}
import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.unmarshalling.{GenericUnmarshallers, Unmarshaller}
import akka.pattern.ask
import spray.json.DeserializationException

import org.joda.time.DateTime

import scala.math.Ordering.Implicits._

import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.messages.PathNotFound
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.SymbolListRegistryComponent
import com.renvaro.controller.common.histories.api.request.HistoryQuery
import com.renvaro.controller.common.histories.api.response._

import com.renvaro.controller.servicebinding.spray.json.HistoryJsonProtocolComponent
import com.renvaro.controller.servicebinding.spray.utils.{OptionalHistoryClientComponent, VariableHistoryInfo, VariableHistoryInfoActor}
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.formatter.Formatter
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.utils.time._

trait HistoryRoutingComponent {
  this: InformationmodelConfigComponent with HistoryJsonProtocolComponent with ActorSystemComponent with SymbolListRegistryComponent with OptionalHistoryClientComponent =>

  trait HistoryRouting extends InformationModelComponent with GenericUnmarshallers with HistoryJsonProtocol {
    this: SprayJsonSupport with CircuitBreaking with Logging =>

    /**
     * Splits a comma list and drops empty segments, so "a,,b" gives Seq("a", "b") and "," gives an
     * empty Seq, which the path step treats the same as no `paths` parameter.
     */
    private[this] implicit val sequenceUnmarshaller: Unmarshaller[String, Seq[String]] = Unmarshaller.strict[String, Seq[String]] { value =>
      value.split(",").filter(!_.isEmpty)
    }

    protected val historyRoute: Route = {
      path(InformationModelPathMatchers.Path) { informationModelPath =>
        get {
          // `from` is required, while `until` and `paths` are optional, and `resolution` defaults
          // to the zero-length ISO duration "PT0S".
          parameters('from, 'until.as[String].?, 'resolution ? "PT0S", 'paths.as[Seq[String]].?) { (from, untilOpt, resolution, pathsOpt) =>
            try {

              // With no `paths`, or an empty list, only the route's own path is queried. Otherwise
              // each entry is appended to it, so route path x with "a,b" gives {x ++ a, x ++ b}.
              // Building a Set collapses duplicates, including those that only match after
              // canonicalization.
              val imPaths = pathsOpt.filter(_.nonEmpty).fold(Set(informationModelPath)) { paths =>
                paths.map(s => informationModelPath ++ Path(s))(collection.breakOut)
              }.map(_.canonicalized)

              // Taken once per request so that an omitted `until` means the request time.
              val now = DateTime.now()
              val fromTime = toDateTime(from)
              val untilTime = untilOpt.fold(now)(toDateTime)

              // Equal `from` and `until` values pass this check; only a reversed range is
              // rejected.
              if (fromTime > untilTime) {
                throw new QueryException(s"The `from` timestamp must be less than or equal to the `until` timestamp: $fromTime must be greater $untilTime")
              }

              // An unparseable duration becomes a `QueryException`, which the catch below answers
              // with 400.
              val resolutionDuration = Formatter.DurationFormatter.fromString(resolution).getOrElse(throw new QueryException(s"$resolution is not a valid duration."))

              val query = HistoryQuery(imPaths, fromTime, untilTime, resolutionDuration)

              optionalHistoryActor match {
                case Some(historyActor) =>
                  // Decides the status for a `Left` from the actor: threshold or sample-size
                  // limits give 413, `PathNotFound` gives 404, and anything else gives 400.
                  val historyErrorSelector: PartialFunction[Any, StatusCode] = {
                    case ThresholdExceeded | MaxSampleSizeExceeded => StatusCodes.RequestEntityTooLarge
                    case _: PathNotFound => StatusCodes.NotFound
                    case _ => StatusCodes.BadRequest
                  }
                  completeWithCircuitBreaker {
                    // A fresh actor is created per request, and it receives the same ask timeout
                    // that bounds the ask below.
                    val actor = actorSystem.actorOf(VariableHistoryInfoActor.props(historyActor, informationModelRoot, informationmodelConfig.timeout.historyServiceAsk.duration), VariableHistoryInfoActor.nextName)
                    (actor ? query)(informationmodelConfig.timeout.historyServiceAsk).mapTo[Either[Any, Seq[VariableHistoryInfo[Any]]]]
                  }(
                    ResponseEitherMarshaller.responseEitherMarshaller(
                      Marshaller.liftMarshaller(sprayJsonMarshaller(SeqHistoryInfoWriter)), historyErrorSelector))
                // With no history actor configured, every valid query is answered with 503.
                case None =>
                  complete(StatusCodes.ServiceUnavailable -> "No history service is running!")
              }
            } catch {
              // Each handler answers 400. Only the message differs: `QueryException` returns its
              // own text, and the deserialization and argument cases return fixed texts.
              case historyException: QueryException => {
                logger.debug(s"Invalid history request: ${historyException.msg}")
                complete(StatusCodes.BadRequest -> historyException.msg)
              }
              case deserializationException: DeserializationException => {
                val errorMessage = "Request is malformed."
                logger.debug(s"Invalid history request: $errorMessage")
                complete(StatusCodes.BadRequest -> errorMessage)
              }
              case parsingException: ParsingException => {
                logger.debug(s"Invalid event filter request: ${parsingException.info}")
                complete(StatusCodes.BadRequest -> parsingException.getMessage)
              }
              case illegalArgumentException: IllegalArgumentException => {
                val msg = "The request was malformed. Is the from timestamp before the until timestamp? Does one of the paths contain a invalid character?"
                logger.debug(msg)
                complete(StatusCodes.BadRequest -> msg)
              }
            }
          }
        }
      }
    }
  }
}

object HistoryRoutingComponent {

  /**
   * Visible only to this object and, through the import, to the route; `msg` is sent back as the
   * response body.
   */
  final private class QueryException(val msg: String) extends Exception(msg)
  final private[spray] class InvalidRangeException(msg: String) extends Exception(msg)

  // Parses a UTC timestamp, rejecting the request if it is not valid.
  private def toDateTime(dataTimeAsString: String): DateTime = {
    // Used both for `from` and for an explicit `until`; a parse failure ends the request with 400
    // and this message.
    Formatter.UTCDateTimeFormatter.fromString(dataTimeAsString).getOrElse(throw new QueryException(s"$dataTimeAsString is not a valid date time."))
  }
}
