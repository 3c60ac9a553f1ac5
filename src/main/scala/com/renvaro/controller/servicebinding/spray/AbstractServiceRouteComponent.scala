/*
 * Builds access-log entries for akka-http routes and a base trait for route definitions. commonLog
 * captures request details and a start time up front, then returns a function from route result to
 * an optional entry, which logEntry formats in common log format with elapsed milliseconds.
 * showRequest logs the incoming request at debug level. The outer trait's self-type needs an actor
 * system, which each AbstractServiceRoute uses to derive its routing settings.
 */
package com.renvaro.controller.servicebinding.spray

import akka.event.Logging.LogLevel
import akka.event.Logging
import akka.http.scaladsl.server.RouteResult.Complete
import akka.http.scaladsl.server.Route

import akka.http.scaladsl.settings.RoutingSettings
import akka.http.scaladsl.model.{HttpHeader, HttpRequest, HttpResponse}
import akka.http.scaladsl.model.headers._
import akka.http.scaladsl.server.directives.LogEntry

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import com.renvaro.controller.utils.akka.ActorSystemComponent

trait AbstractServiceRouteComponent {
  this: AbstractSprayComponent with ActorSystemComponent =>

  object AbstractServiceRouting {
    /**
     * Common log format timestamp pattern (day, abbreviated month name, year, time, zone), shared
     * by commonLog and showRequest.
     */
    private val commonLogTimeStampFormat = DateTimeFormat.forPattern("d/MMM/yyyy:HH:mm:ss Z")
  }

  trait AbstractServiceRouting {
    this: SprayService =>

    import AbstractServiceRouting._

    /**
      * Builds a function that logs the request together with its route result in common log format
      */
    protected[this] def commonLog(level: LogLevel)(request: HttpRequest): Any => Option[LogEntry] = {

      // Taken when commonLog is applied to the request, so the elapsed time in logEntry spans from
      // then until the returned function runs.
      val startNanos = System.nanoTime

      def firstForwardedForOption = request.header[`X-Forwarded-For`] flatMap (_.addresses.headOption)
      def remoteAddressOption = request.header[`Remote-Address`] map (_.address)
      // Prefers the first X-Forwarded-For address over Remote-Address. It falls back to "-" when
      // neither header is present.
      val remoteAddress: String = (firstForwardedForOption orElse remoteAddressOption).fold("-")(_.value)

      //TODO:  Check logging of user name.
      val userFromAuthHeader: PartialFunction[HttpHeader, String] = { case Authorization(creds: BasicHttpCredentials) => creds.username }
      // Only Basic credentials yield a user name; any other or absent Authorization header gives
      // "-".
      val user: String = request.headers collectFirst userFromAuthHeader getOrElse "-"
      val userAgent: String = request.header[`User-Agent`].fold("-")(_.value)

      val now: DateTime = DateTime.now
      // The timestamp is fixed here at request time, not when the result is later logged.
      val nowString: String = commonLogTimeStampFormat.print(now)

      // TODO:  Find the content length of response
      val responseContentLength = 0L

      //TODO:  Check if this is the right way to get referrer
      val referrer: String = request.headers.find(_.is("referer")).fold("-") {_.value}

      // This function will be called when response is being sent out.
      locally {
        // A completed response logs its numeric status, so a 404 response writes "404".
        case Complete(response: HttpResponse) => {
          logEntry(response.status.intValue.toString, level, request, startNanos, remoteAddress, user, userAgent, nowString, responseContentLength, referrer)
        }

        // Any other route result, such as a rejection, is written through its toString in the
        // status field.
        case x => logEntry(x.toString, level, request, startNanos, remoteAddress, user, userAgent, nowString, responseContentLength, referrer)
      }
    }

    /**
      * Custom logging of the request as it is received
      */
    def showRequest(request: HttpRequest): LogEntry = {
      def firstForwardedForOption = request.header[`X-Forwarded-For`] flatMap (_.addresses.headOption)
      def remoteAddressOption = request.header[`Remote-Address`] map (_.address)
      val remoteAddress: String = (firstForwardedForOption orElse remoteAddressOption).fold("-")(_.value)

      val userFromAuthHeader: PartialFunction[HttpHeader, String] = { case Authorization(creds: BasicHttpCredentials) => creds.username }
      val user: String = request.headers collectFirst userFromAuthHeader getOrElse "-"
      val userAgent: String = request.header[`User-Agent`].fold("-")(
        _.value
      )

      val now: DateTime = DateTime.now
      val nowString: String = commonLogTimeStampFormat.print(now)
      LogEntry("URL: " + request.uri + " CONTENT: " + request.entity, Logging.DebugLevel)
      // The returned entry is at debug level and combines address, user, timestamp, method, URI
      // and user agent.
      LogEntry(remoteAddress + " - " + user + " " + nowString + " " + request.method + " " + request.uri + " - - - " + userAgent, Logging.DebugLevel)
    }

    /**
      * Builds the common log format entry for a finished request
      */
    private def logEntry(response: String, level: LogLevel, request: HttpRequest, startNanos: Long, remoteAddress: String, user: String, userAgent: String, nowString: String, responseContentLength: Long, referrer: String): Option[LogEntry] = {
      // Dividing nanoseconds by 1000000 truncates to whole milliseconds, so 2500000 ns logs as 2
      // ms.
      val elapsed = (System.nanoTime - startNanos) / 1000000
      Some(LogEntry(" " + remoteAddress +
        " - " + user +
        " [" + nowString +
        "] - \"" + request.method +
        " " + request.uri + " " + request.protocol +
        "\" " + response + " " +
        responseContentLength + " " +
        referrer + " " +
        userAgent + "  " +
        elapsed + " ms.", level))
    }

    trait AbstractServiceRoute {
      /**
       * Built from the component's actorSystem and declared implicit, so routes built inside
       * routeDefinition can pick it up.
       */
      implicit val routingSettings = RoutingSettings(actorSystem)

      def routeDefinition: Route
    }
  }
}
