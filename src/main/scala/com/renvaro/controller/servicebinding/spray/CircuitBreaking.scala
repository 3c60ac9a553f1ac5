/*
 * Runs an asynchronous call through the implementer's circuit breaker and turns its outcome into
 * an HTTP route. Ask and general timeouts become 503 responses. A rejection by an open breaker
 * becomes a 503 that may carry a Retry-After header. Other failures go to failWith, and a success
 * is marshalled as the response.
 */
package com.renvaro.controller.servicebinding.spray

import java.util.concurrent.TimeoutException

import akka.http.scaladsl.marshalling.ToResponseMarshaller
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.server.Route
import akka.pattern.{AskTimeoutException, CircuitBreaker, CircuitBreakerOpenException}
import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.{Failure, Success}
import akka.http.scaladsl.server.Directives._

private[spray] trait CircuitBreaking {

  protected[this] def circuitBreaker: CircuitBreaker

  protected[this] def defaultRetryAfter(): Option[Duration] = None

  /**
   * Because body is by-name, it is evaluated only inside withCircuitBreaker, so a call rejected by
   * an open breaker never starts the work.
   */
  protected[this] def completeWithCircuitBreaker[T](
      retryAfterOption: => Option[Duration] = defaultRetryAfter()
  )(body: => Future[T])(implicit m: ToResponseMarshaller[T]): Route =
    onComplete(circuitBreaker.withCircuitBreaker(body)) {
      case Failure(_: AskTimeoutException) =>
        complete(StatusCodes.ServiceUnavailable -> "The service is currently unavailable.")
      case Failure(_: TimeoutException) =>
        complete(StatusCodes.ServiceUnavailable -> "The service is currently unavailable.")
      case Failure(_: CircuitBreakerOpenException) =>
        // None leaves the route unchanged; Some(90.seconds) adds "Retry-After: 90", and toSeconds
        // truncates, so 1500 milliseconds becomes "1".
        val maybeAddRetryAfter: Route => Route = retryAfterOption.fold[Route => Route](identity) { retryAfter =>
          route => respondWithHeader(RawHeader("Retry-After", retryAfter.toSeconds.toString))(route)
        }
        maybeAddRetryAfter(complete(StatusCodes.ServiceUnavailable -> "The service is currently unavailable. Try later."))
      // Any other failure is handed to failWith, so the surrounding exception handling decides the
      // response.
      case Failure(other) =>
        failWith(other)
      case Success(success) =>
        complete(success)
    }

  protected[this] def completeWithCircuitBreaker[T](
      body: => Future[T]
  )(implicit m: ToResponseMarshaller[T]): Route =
    completeWithCircuitBreaker()(body)
}
